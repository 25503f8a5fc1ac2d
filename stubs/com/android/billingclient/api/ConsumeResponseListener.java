package com.android.billingclient.api;

/** Stand-in for a type of the Play billing library (the library is not served here). */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
