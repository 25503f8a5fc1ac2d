/*
 * Receives purchase updates from the billing client built in the activity and passes each purchase
 * in a successful, non-null result to the activity for consumption.
 */
package jp.prinolio.insectivore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

class PurchasesUpdateHandler implements PurchasesUpdatedListener {
    final Insectivore activity;

    PurchasesUpdateHandler(Insectivore activity) {
        this.activity=activity;

    }
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null list with an OK code, a user cancel, and every other code all end here without
        // notifying native code.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                activity.handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
        } else {
        }

    }
}
