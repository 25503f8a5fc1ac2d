/*
 * Receives the result of starting the billing service connection for one purchase attempt and,
 * once setup succeeds, asks the activity to look up that product's details.
 */
package jp.prinolio.insectivore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

class BillingSetupListener implements BillingClientStateListener {
    final Insectivore activity;
    final String productId;

    BillingSetupListener(Insectivore activity,String productId) {
        this.activity=activity;
        this.productId=productId;

    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Any other response code ends the purchase attempt here without any callback.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            activity.getBillingList(productId);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {

    }
}
