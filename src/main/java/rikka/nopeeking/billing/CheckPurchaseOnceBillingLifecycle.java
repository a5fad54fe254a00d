/*
 * A billing lifecycle whose setup callback, unlike the base class's, never looks up SKU details.
 * On code 0 it only queries purchases, and on any other code it destroys the client.
 */
package rikka.nopeeking.billing;

import android.app.Application;

import java.util.List;

import rikka.nopeeking.BillingResponse;

public final class CheckPurchaseOnceBillingLifecycle extends BillingClientLifecycle {
    @Override
    public void onBillingSetupFinished(BillingResponse billingResult) {
        int responseCode = billingResult.responseCode;
        if (responseCode == 0) {
            queryPurchases();
        } else {
            destroy();
        }
    }

    /**
     * The first application argument is not used; application2 is passed to the superclass.
     */
    public CheckPurchaseOnceBillingLifecycle(Application application, Application application2, List<String> list, List<String> list2) {
        super(application2, list, list2);
    }
}
