// Stand-in for Play Billing: a product of the store. The store here has none, so none is ever made.
package com.android.billingclient.api;

public class SkuDetails {

    private String sku;
    private String price;

    private SkuDetails() {
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
