// Stand-in for the app store's billing service (Google Play In-app Billing, the host), which is not rebuilt here.
// It answers unpaid: setup finds no store and a purchase does not go through; only a test's own call to
// IabHelper.setStoreForTest makes it answer paid.
package se.brisatra.quizkampen.helpers.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The app's side of in-app billing. Every call reaches its listener (on the main thread, as the store's answers
 * do), so that no button waits for good.
 */
public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final String ITEM_TYPE_INAPP = "inapp";

    /** What the store sells and what the user owns there; null: no store. */
    private static Inventory sStore;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mAsync;
    private int mPurchases;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** Test hook only: makes the store exist, selling and holding what the inventory has (null: no store). */
    public static void setStoreForTest(Inventory store) {
        sStore = store;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        final IabResult result = sStore != null
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final Inventory store = sStore;
        answer(new Runnable() {
            @Override
            public void run() {
                if (store == null) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."), null);
                } else {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), store);
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        Purchase purchase = null;
        if (sStore == null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        } else if (!sStore.hasDetails(sku)) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + sku);
        } else {
            try {
                JSONObject json = new JSONObject()
                        .put("productId", sku)
                        .put("purchaseToken", "test-token-" + (++mPurchases))
                        .put("developerPayload", extraData);
                purchase = new Purchase(ITEM_TYPE_INAPP, json.toString(), "");
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, e.getMessage());
            }
        }
        final IabResult finalResult = result;
        final Purchase finalPurchase = purchase;
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(finalResult, finalPurchase);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IabResult result = sStore != null
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /** No store activity is ever started, so there is no result of one to handle. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isAsync() {
        return mAsync;
    }

    public void dispose() {
    }

    private void answer(final Runnable callback) {
        mAsync = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAsync = false;
                callback.run();
            }
        });
    }
}
