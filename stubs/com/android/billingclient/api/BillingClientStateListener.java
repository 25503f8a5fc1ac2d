package com.android.billingclient.api;

/** Stand-in for a type of the Play billing library (the library is not served here). */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
