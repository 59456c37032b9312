// Stand-in for the in-app billing helper: it answers unpaid (no purchase; a purchase flow ends without one) unless a test set a paid SKU.
package com.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private static String _paidSku;
    private final Handler _main = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the inventory then holds a purchase of this SKU (null: unpaid again). */
    public static void setPaidForTest(String sku) {
        _paidSku = sku;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        _main.post(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful.")));
    }

    /**
     * No setup check in this stub; the helper it imitates throws IllegalStateException if setup
     * has not finished.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory(_paidSku == null ? null : new Purchase(_paidSku));
        _main.post(() -> listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory));
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        _main.post(() -> listener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null));
    }

    /** No purchase screen is ever started, so no result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Only drops pending callbacks in this stub; the real helper also unbinds from the billing
     * service.
     */
    public void dispose() {
        _main.removeCallbacksAndMessages(null);
    }
}
