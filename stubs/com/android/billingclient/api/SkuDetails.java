package com.android.billingclient.api;

/** Stand-in for the Play billing library (not served here): answers unpaid unless a test sets the next flow. */
public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
