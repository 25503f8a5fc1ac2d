package com.android.billingclient.api;

/** Stand-in for a type of the Play billing library (the library is not served here). */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
