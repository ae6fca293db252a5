/*
 * Wraps the Play Billing client to look up in-app and subscription SKU details, start a purchase
 * flow, and finish purchases by acknowledging or consuming them, reporting to caller-supplied
 * listener interfaces. Every operation goes through onConnected, which starts a connection and
 * runs the work only when setup returns OK; a failed setup drops the work without calling any
 * listener. Purchase results come back through onPurchasesUpdated, because the client is built
 * with this object as its listener, and are forwarded to the listener that purchase() stored.
 * disconnect ends the client connection.
 */
package com.maven.mavenflip.util

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.maven.mavenflip.R

class BillingUtil(private val context: Context) : PurchasesUpdatedListener {

    /**
     * Set by purchase() and read only in onPurchasesUpdated; while it is null, purchase results
     * reach no one.
     */
    var onPurchaseListener: OnPurchaseListener? = null

    /**
     * Registering this object with setListener is what routes every purchase update from
     * launchBillingFlow into onPurchasesUpdated.
     */
    private val billingClient: BillingClient  = BillingClient.newBuilder(context)
                               .enablePendingPurchases()
                               .setListener(this)
                               .build()

    interface OnQueryProductsListener {
        fun onQuerySuccess(products:List<SkuDetails>)
        fun onQueryFailure(billingError: BillingError)
    }

    fun disconnect() {
        billingClient.endConnection()
    }

    interface OnQueryPurchaseListener {
        fun getPurchaseProducts(listSku:List<Purchase>)
        fun hasSubscription(result:Boolean)
    }

    interface OnPurchaseListener {
        fun onPurchaseSuccess(purchase:Purchase)
        fun onPurchaseFailure(billingError: BillingError)
    }

    fun queryProducts(sku:String, listener: OnQueryProductsListener) {
        // Wraps the single id in a one-element list and delegates to the list overload.
        queryProducts(arrayListOf(sku), listener)
    }
    fun queryProducts(
        skuList:List<String>,
        listener: OnQueryProductsListener)
    {
        // Queries as INAPP; a null list from the client becomes an empty list, so onQuerySuccess
        // always receives a non-null list.
        queryProductsForType(skuList, BillingClient.SkuType.INAPP) { billingResult, list ->
            if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                listener.onQuerySuccess(list ?: ArrayList())
            }
            else {
                listener.onQueryFailure(
                    BillingError( errorCode = billingResult.responseCode,
                                  errorMsg  = billingResult.debugMessage) )
            }
        }
    }

    fun querySubscription(listener: OnQueryProductsListener) {
        var listSub:ArrayList<String> = arrayListOf()
        // Subscription ids are not passed in; they come from the products_array string resource
        // and are queried as SUBS.
        val lst = context.resources.getStringArray(R.array.products_array)
        for(item in lst)
            listSub.add(item)

        val responseListener = SkuDetailsResponseListener { billingResult, list ->
            if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                listener.onQuerySuccess(list ?: ArrayList())
            }
            else {
                listener.onQueryFailure(
                    BillingError( errorCode = billingResult.responseCode,
                                  errorMsg  = billingResult.debugMessage) )
            }
        }

        queryProductsForType(listSub,
                             BillingClient.SkuType.SUBS,
                             responseListener )
    }

    private fun queryProductsForType(listSku: List<String>,
                                     type: String,
                                     listener: SkuDetailsResponseListener) {
        // The query is built and sent only after the connection setup reports OK.
        onConnected {
            val params =
                SkuDetailsParams.newBuilder().setSkusList(listSku).setType(type).build()
            billingClient.querySkuDetailsAsync(params, listener)
        }
    }

    // Connects to the billing service and runs the block once setup succeeds
    private fun onConnected(block: () -> Unit) {
        // If setup returns anything but OK, block is never run and no listener hears about it; a
        // later disconnect is ignored.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    block()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }
    fun purchase(
        activity: Activity,
        product: SkuDetails,
        onPurchaseListener: OnPurchaseListener
    ) {
        // Stored before connecting so that onPurchasesUpdated, which fires after the flow
        // finishes, can reach this listener.
        this.onPurchaseListener = onPurchaseListener

        onConnected {
            // runOnUiThread posts the flow launch to the activity's UI thread, whatever thread the
            // setup callback arrives on.
            activity.runOnUiThread {
                val billingParams =  BillingFlowParams.newBuilder().setSkuDetails(product).build()
                billingClient.launchBillingFlow(activity, billingParams)
            }
        }
    }

    /**
     * A non-OK result, such as a user cancel, becomes one failure with the client's code and debug
     * message; an OK result handles each purchase separately, so one update can produce several
     * callbacks.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, listPurchases: MutableList<Purchase>?) {
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK){
            listPurchases?.forEach { purchase ->
                if(purchase.skus[0] == "subs") {
                    acknowledgePurchase(purchase) {
                        // Success is reported from the acknowledgement callback without looking at
                        // its result code.
                        onPurchaseListener?.onPurchaseSuccess(purchase)
                    }
                }
                else if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // Consumption decides the outcome: an OK consume reports success, and any
                    // other code reports failure with the consume result's details.
                    consumePurchase(purchase) { consumeResult, purchaseToken ->
                        if (consumeResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            onPurchaseListener?.onPurchaseSuccess(purchase)
                        }
                        else {
                            onPurchaseListener?.onPurchaseFailure(
                                BillingError( errorCode = consumeResult.responseCode,
                                              errorMsg  = consumeResult.debugMessage ) )
                        }
                    }
                }
            }
        }
        else {
            onPurchaseListener?.onPurchaseFailure(
                BillingError( errorCode = billingResult.responseCode,
                              errorMsg  = billingResult.debugMessage ) )
        }
    }

    private fun acknowledgePurchase(purchase : Purchase, callback: AcknowledgePurchaseResponseListener) {
        onConnected {
            // Only a PURCHASED, not-yet-acknowledged purchase is sent; otherwise the callback is
            // never invoked, so the purchase listener gets nothing.
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged) {
                    val params = AcknowledgePurchaseParams.newBuilder()
                                       .setPurchaseToken(purchase.purchaseToken).build()
                    billingClient.acknowledgePurchase(params) {
                        callback.onAcknowledgePurchaseResponse(it)
                    }
                }
            }
        }
    }


    fun getProductsOwned(callback: OnQueryPurchaseListener) {
        onConnected {
            // The INAPP purchase list is passed on as returned; billingResult is not checked.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) {
                    billingResult: BillingResult, listSku: MutableList<Purchase> -> callback.getPurchaseProducts(listSku)
            }
        }
    }


    fun hasSubscriptions(callback : OnQueryPurchaseListener) {
        onConnected {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) {
                    // Reports true when the SUBS query returns at least one purchase, and false
                    // for an empty list.
                    billingResult: BillingResult, listSku: MutableList<Purchase> -> callback.hasSubscription(listSku.size > 0)
            }
        }
    }

    private fun consumePurchase(purchase: Purchase,
                             callback: ConsumeResponseListener) {
        onConnected {
            val params =
                  ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            // Consumes by purchase token and hands both the result and the token straight to the
            // caller's listener.
            billingClient.consumeAsync(params) { billingResult, purchaseToken
                                                              -> callback.onConsumeResponse(billingResult, purchaseToken) }
        }
    }
}
