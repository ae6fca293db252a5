// Stand-in for Play Billing: a purchase of the store. The store here has none, so none is ever made.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private List<String> skus;
    private int purchaseState;
    private boolean acknowledged;
    private String purchaseToken;

    private Purchase() {
    }

    public List<String> getSkus() {
        return skus;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
