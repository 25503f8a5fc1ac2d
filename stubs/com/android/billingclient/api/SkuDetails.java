package com.android.billingclient.api;

/** Stand-in for a type of the Play billing library (the library is not served here). */
public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
