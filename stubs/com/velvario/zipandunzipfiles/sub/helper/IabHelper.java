// Stand-in for the in-app billing helper: no store is reached. It answers as a store where
// nothing was bought: set-up succeeds and the inventory is empty. A purchase flow shows no store
// screen; it is answered only through handleActivityResult with its request code (RESULT_OK: the
// launched product is bought and owned from then on; anything else: a failure).
package com.velvario.zipandunzipfiles.sub.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    private static final String OWNED = "owned";

    private final SharedPreferences store;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private String asyncOperation;
    private int purchaseRequestCode;
    private String purchaseSku;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * The public key is ignored here. The real helper keeps it to verify each purchase's
     * signature, a check this stub never makes.
     */
    public IabHelper(Context context, String base64PublicKey) {
        store = context.getApplicationContext().getSharedPreferences("iab_stand_in", Context.MODE_PRIVATE);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
        setupDone = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone();
        flagStartAsync("refresh inventory");
        // The answer is posted to the main looper, so it arrives only when that looper runs. The
        // real helper queries on a background thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK),
                        new Inventory(store.getStringSet(OWNED, new HashSet<String>())));
            }
        });
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone();
        flagStartAsync("launchPurchaseFlow");
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchaseListener = listener;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();
        if (resultCode == Activity.RESULT_OK) {
            Set<String> owned = new HashSet<>(store.getStringSet(OWNED, new HashSet<>()));
            owned.add(purchaseSku);
            store.edit().putStringSet(OWNED, owned).apply();
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Purchase(purchaseSku));
        } else {
            // Any code but RESULT_OK counts as a user cancel here, with a purchase attached. The
            // real helper reports a cancel only for RESULT_CANCELED and passes no purchase.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED), new Purchase(purchaseSku));
        }
        return true;
    }

    public void flagEndAsync() {
        asyncOperation = null;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    private void checkSetupDone() {
        if (!setupDone) throw new IllegalStateException("IAB helper is not set up.");
    }
}
