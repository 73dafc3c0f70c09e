// Stand-in for the in-app billing library's BillingProcessor: no store and no network. It takes no
// money, so every purchase ends unpaid unless a test has called payNextPurchase. The licence key
// passed in is kept as given and never checked.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    /** The store's "user cancelled" answer, given for every purchase that is not paid. */
    private static final int RESULT_USER_CANCELED = 1;

    private static boolean nextPurchasePaid = false;

    private final IBillingHandler handler;
    private final Set<String> owned = new HashSet<String>();

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
    }

    /** For tests only: the next purchase is paid. */
    public static void payNextPurchase() {
        nextPurchasePaid = true;
    }

    /**
     * Always true here; the library asks whether the device's billing service is there.
     */
    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    public void initialize() {
        handler.onBillingInitialized();
    }

    public boolean purchase(Activity activity, String productId) {
        if (!nextPurchasePaid) {
            handler.onBillingError(RESULT_USER_CANCELED, null);
            return false;
        }
        nextPurchasePaid = false;
        owned.add(productId);
        handler.onProductPurchased(productId, new TransactionDetails(productId));
        return true;
    }

    public boolean consumePurchase(String productId) {
        return owned.remove(productId);
    }

    /** No billing screen is ever started, so no result belongs to it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        owned.clear();
    }
}
