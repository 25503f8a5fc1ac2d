package com.android.billingclient.api;

/** Stand-in for a type of the Play billing library (the library is not served here). */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetailsList);
}
