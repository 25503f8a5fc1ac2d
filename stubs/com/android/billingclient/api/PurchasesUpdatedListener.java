package com.android.billingclient.api;

/** Stand-in for the Play billing library (not served here): answers unpaid unless a test sets the next flow. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
