package com.android.billingclient.api;

/** Stand-in for the Play billing library (not served here): answers unpaid unless a test sets the next flow. */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
