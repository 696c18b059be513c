/*
 * Runs in-app billing through IabHelper for one premium gift product and five coin bundles, then
 * reports each purchase to the game server through QkApiWrapper. Construction starts billing
 * setup, whose inventory query consumes an owned product, and at the same time resends purchases
 * still stored in DatabaseHandler. A new purchase goes launch, then purchase-finished, then
 * consume, then a local insert, then a server sync; PurchaseListener and IabListener callbacks
 * report each outcome. A stored record is cleared once the server answers, but a network failure
 * keeps it so a later syncPurchasesToServer resends it. Callers must forward activity results to
 * handleActivityResult and call close when finished.
 */
package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.billing.IabHelper;
import se.brisatra.quizkampen.helpers.billing.IabResult;
import se.brisatra.quizkampen.helpers.billing.Inventory;
import se.brisatra.quizkampen.helpers.billing.Purchase;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.flurry.FlurryDelegateProvider;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.GiftPremiumButton;

@SuppressWarnings("WeakerAccess")
public class QkIapHelper {

    /**
     * Used both as the log tag and as the key for stored premium purchases in
     * syncPurchasesToServer; its value equals SKU_GIFT_PREMIUM.
     */
    public static final String APP_NAME = "gift_premium";

    /** Premium */
    public static final String SKU_GIFT_PREMIUM = "gift_premium";

    /** Coins */
    @SuppressWarnings("SpellCheckingInspection")
    public static final String SKU_COINS_BUNDLE_1 = "coins_bundle_1";
    @SuppressWarnings("SpellCheckingInspection")
    public static final String SKU_COINS_BUNDLE_2 = "coins_bundle_2";
    @SuppressWarnings("SpellCheckingInspection")
    public static final String SKU_COINS_BUNDLE_3 = "coins_bundle_3";
    @SuppressWarnings("SpellCheckingInspection")
    public static final String SKU_COINS_BUNDLE_4 = "coins_bundle_4";
    @SuppressWarnings("SpellCheckingInspection")
    public static final String SKU_COINS_BUNDLE_5 = "coins_bundle_5";

    /**
     * Fixed-size list that the inventory scan, purchase-finished and consume steps walk in this
     * order to recognise a coin product.
     */
    public static final List<String> COINS_BUNDLE_SKUS = Arrays.asList(
            SKU_COINS_BUNDLE_1,
            SKU_COINS_BUNDLE_2,
            SKU_COINS_BUNDLE_3,
            SKU_COINS_BUNDLE_4,
            SKU_COINS_BUNDLE_5
    );

    /**
     * Passed with every launchPurchaseFlow call, for both coins and gifts.
     */
    private static final int REQUEST_CODE_IAP = 15325;

    /**
     * SKUs whose details the inventory query requests, so getPrice and the purchase price logging
     * can read prices for all six products.
     */
    private List<String> querySkus = Arrays.asList(
            SKU_GIFT_PREMIUM,
            SKU_COINS_BUNDLE_1,
            SKU_COINS_BUNDLE_2,
            SKU_COINS_BUNDLE_3,
            SKU_COINS_BUNDLE_4,
            SKU_COINS_BUNDLE_5
    );

    private Activity activity;
    private DatabaseHandler dbHandler;

    private IabHelper iabHelper;
    /**
     * Set only when setup succeeds and reset by disposeBilling; gates handleActivityResult and
     * doGiftPremiumAction.
     */
    private boolean billingIsSetup = false;
    /**
     * Null until the first successful inventory query; getPrice checks for null, but the purchase
     * success path reads it directly.
     */
    public Inventory iabInventory;
    private IabListener iabListener;

    /**
     * No-op default that lets internal code call begin, error and the sync callbacks without null
     * checks; it is passed as the second listener to every sync this instance starts.
     */
    private PurchaseListener iapPurchaseListener = new PurchaseListener() {
        @Override
        public void begin() {}
        @Override
        public void success() {}
        @Override
        public void error() {}
        @Override
        public void failure() {}
    };

    /**
     * Writes "" over null entries in the caller's array, then joins with "###"; for example {"42",
     * "shop"} gives "42###shop" and {null} gives "".
     */
    private static String serializeDeveloperPayload(String[] packages) {
        for (int i = 0; i < packages.length; i++) {
            if (packages[i] == null) {
                packages[i] = "";
            }
        }

        return TextUtils.join("###", packages);
    }

    /**
     * Null becomes ""; String.split drops trailing empty fields, so "42###shop" gives ["42",
     * "shop"], "42###" gives just ["42"] and "" gives [""].
     */
    private static String[] deserializeDeveloperPayload(String payload) {
        if (payload == null) {
            payload = "";
        }

        return payload.split("###");
    }


    /**
     * Setup and the inventory query finish asynchronously, while the sync runs at once because it
     * needs only the database and the API, not billing.
     */
    public QkIapHelper(Activity activity, DatabaseHandler dbHandler, String key, IabListener iabListener) {
        this.activity = activity;
        this.dbHandler = dbHandler;
        this.iabListener = iabListener;

        QueryInventoryFinishedListener listener = new QueryInventoryFinishedListener();

        createBilling(key, listener);

        syncPurchasesToServer();
    }

    /**
     * Sends one independent server request per stored purchase, premium ones first; nothing
     * happens when no purchase is stored, and purchaseListener may be null.
     */
    public static void syncPurchasesToServer(Activity activity, DatabaseHandler dbHandler, PurchaseListener purchaseListener, IabListener iabListener) {
        // Sync to server.
        //
        if (dbHandler.hasAnyPurchase()) {
            // Gift premium
            //
            ArrayList<Purchase> premiumPurchases = dbHandler.getPurchases(APP_NAME);
            if (premiumPurchases != null) {
                for (Purchase purchase : premiumPurchases) {
                    syncGiftPremiumToServer(activity, dbHandler, purchase, purchaseListener, null, iabListener);
                }
            }
            // Coins pack
            //
            ArrayList<Purchase> coinPurchases = dbHandler.getAllCoinsPurchases();
            if (coinPurchases != null) {
                for (Purchase purchase : coinPurchases) {
                    syncCoinsToServer(activity, dbHandler, purchase, purchaseListener, null, iabListener);
                }
            }
        }
    }

    /**
     * A server answer with "t" true saves the returned coins for the current user; either answer
     * clears the stored purchase, while a network failure keeps it for a later resend.
     */
    public static void syncCoinsToServer(
            Activity activity,
            DatabaseHandler dbHandler,
            final Purchase purchase,
            PurchaseListener purchaseListener,
            PurchaseListener iapPurchaseListener,
            IabListener iabListener) {

        QkApiWrapper.getInstance(activity).addCoins(purchase).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {
            @Override
            protected void onApiSuccess(JSONObject body) {

                // optBoolean yields false when "t" is missing or not a boolean, so such a reply
                // takes the error path.
                if (body.optBoolean("t")) {
                    JSONObject coins = body.optJSONObject("coins");
                    QkGaeJsonHelper.saveCoins(coins, QkSettingsHelper.getCurrentUserId(mContext), dbHandler);
                    success();
                } else {
                    error();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                failure();
            }

            private void success() {
                if (purchaseListener != null) {
                    purchaseListener.success();
                }
                if (iapPurchaseListener != null) {
                    iapPurchaseListener.success();
                }
                if (iabListener != null) {
                    iabListener.syncedPurchase();
                }

                // The record is removed only after every listener has been told.
                dbHandler.clearPurchase(purchase);
            }

            private void error() {
                if (purchaseListener != null) {
                    purchaseListener.error();
                }
                if (iapPurchaseListener != null) {
                    iapPurchaseListener.error();
                }
                if (iabListener != null) {
                    iabListener.syncError();
                }

                // A rejected purchase is also removed, so it is not resent on the next sync.
                dbHandler.clearPurchase(purchase);
            }

            // Nothing is cleared here, so the stored purchase is sent again by the next
            // syncPurchasesToServer.
            private void failure() {
                if (purchaseListener != null) {
                    purchaseListener.failure();
                }
                if (iapPurchaseListener != null) {
                    iapPurchaseListener.failure();
                }
                if (iabListener != null) {
                    iabListener.syncFailure();
                }
            }
        });
    }

    /**
     * The recipient id comes from the first payload field, written as "userId###placement" by
     * performGiftPremium; parseLong throws before any request if that field is not numeric.
     */
    public static void syncGiftPremiumToServer(
            Activity activity,
            DatabaseHandler dbHandler,
            Purchase purchase,
            PurchaseListener purchaseListener,
            PurchaseListener iapPurchaseListener,
            IabListener iabListener) {

        String payload = purchase.getDeveloperPayload();
        String[] developerPayload = deserializeDeveloperPayload(payload);
        final long userId = Long.parseLong(developerPayload[0]);

        QkApiWrapper.getInstance(activity).givePremium(userId, purchase).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {
            @Override
            protected void onApiSuccess(JSONObject body) {

                if (body.optBoolean("t")) {
                    success();
                } else {
                    error();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                failure();
            }

            private void success() {
                if (purchaseListener != null) {
                    purchaseListener.success();
                }
                if (iapPurchaseListener != null) {
                    iapPurchaseListener.success();
                }
                if (iabListener != null) {
                    iabListener.syncedPurchase();
                }

                // Removes the pending gift for this user, then marks the user so the gift is
                // shown; the IabListener hears of gift syncs only on success.
                dbHandler.clearGiftPremiumUser(userId);

                dbHandler.setUserShowGift(userId);
            }

            private void error() {
                if (purchaseListener != null) {
                    purchaseListener.error();
                }
                if (iapPurchaseListener != null) {
                    iapPurchaseListener.error();
                }

                // A server refusal drops the pending gift so it is not retried; a network failure
                // keeps it.
                dbHandler.clearGiftPremiumUser(userId);
            }

            public void failure() {
                if (purchaseListener != null) {
                    purchaseListener.failure();
                }
                if (iapPurchaseListener != null) {
                    iapPurchaseListener.failure();
                }
            }
        });
    }

    public void close() {
        // Stop and cleanup everything.
        //
        disposeBilling();
    }

    /**
     * Returns false without delegating when setup has not finished or the helper was disposed;
     * true means IabHelper handled the result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return
                billingIsSetup &&
                        iabHelper != null &&
                        iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Setup finishes on a callback; the inventory query runs only after setup succeeds.
     */
    private void createBilling(String key, IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener) {
        iabHelper = new IabHelper(activity, key);

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.e(APP_NAME, "Failed setting up billing"+result);
                } else if (iabHelper != null) {
                    billingIsSetup = true;

                    // Query inventory; owned purchases get consumed in the listener.
                    //
                    iabHelper.queryInventoryAsync(true, querySkus, queryInventoryFinishedListener);
                }
            }
        });
    }

    /**
     * Cleans up stuff related to billing.
     */
    public void disposeBilling() {

        // Nulls the activity along with the helper; pending purchase and consume callbacks see the
        // null helper and report an error instead of continuing.
        if (iabHelper != null) {
            iabHelper.dispose();
        }

        iabHelper = null;
        billingIsSetup = false;
        activity = null;
    }

    /**
     * Does nothing, not even begin, when the helper is disposed or another async helper operation
     * is running; the payload holds only the placement, which the consume step reads at index 0.
     */
    public void performCoinsPurchase(String itemId, PurchaseListener purchaseListener, String placement) {
        if (iabHelper != null && !iabHelper.isAsync()) {

            String[] strings = new String[]{placement};
            String developerPayload = serializeDeveloperPayload(strings);

            iapPurchaseListener.begin();
            purchaseListener.begin();

            iabHelper.launchPurchaseFlow(activity, itemId, REQUEST_CODE_IAP, new IabPurchaseFinishedListener(purchaseListener), developerPayload);
        }
    }

    /**
     * begin fires first, before any check; a stored gift for this user is resent instead of bought
     * again, and a stored entry without a purchase is dropped before asking the server.
     */
    public void performGiftPremium(final long userId, final PurchaseListener purchaseListener, final String placement) {

        iapPurchaseListener.begin();
        purchaseListener.begin();

        if (dbHandler.hasGiftPremiumToUser(userId)) {
            Purchase purchase = dbHandler.getGiftPremium(userId);

            if (purchase != null) {
                syncGiftPremiumToServer(activity, dbHandler, purchase, purchaseListener, iapPurchaseListener, iabListener);
                return;
            }

            dbHandler.clearGiftPremiumUser(userId);
        }

        // The server decides whether this user can receive premium; only a "t" true answer leads
        // to the purchase flow.
        QkApiWrapper.getInstance(activity).canGivePremium(userId).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {
            @Override
            protected void onApiSuccess(JSONObject body) {

                if (body.optBoolean("t")) {
                    success();
                } else {
                    error();
                }
            }

            private void success() {
                // The flow is launched only while the helper exists and is not busy; the payload
                // becomes for example "42###shop" for user 42.
                if (iabHelper != null && !iabHelper.isAsync()) {
                    String[] strings = new String[]{String.valueOf(userId), placement};
                    String developerPayload = serializeDeveloperPayload(strings);
                    iabHelper.launchPurchaseFlow(activity, SKU_GIFT_PREMIUM, REQUEST_CODE_IAP, new IabPurchaseFinishedListener(purchaseListener), developerPayload);
                }
            }

            // A refusal tells both listeners, so the caller can re-enable its UI.
            private void error() {
                Log.d(APP_NAME, "No! user already has premium. Can't give.");
                purchaseListener.error();
                iapPurchaseListener.error();
            }
        });
    }

    /**
     * Instance form of the static sync, using this helper's activity, database and IabListener,
     * with no caller listener.
     */
    public void syncPurchasesToServer() {
        syncPurchasesToServer(activity, dbHandler, null, iabListener);
    }


    /**
     * queryDone follows a successful inventory query; the other three mirror the server sync
     * outcomes.
     */
    public interface IabListener {
        void queryDone();
        void syncedPurchase();
        void syncError();
        void syncFailure();
    }

    /**
     * Shows the confirm dialog only after billing setup; when the price is known the positive
     * label becomes "Yes (<price>)", otherwise plain "Yes".
     */
    public void doGiftPremiumAction(GiftPremiumButton view, User user, String placement) {
        // Gift premium...
        //
        if (billingIsSetup && iabHelper != null) {
            String positiveButtonTitle = activity.getString(android.R.string.yes);
            String price = getPrice(SKU_GIFT_PREMIUM);
            if (price != null) {
                positiveButtonTitle += " (" + price + ")";
            }

            // The same formatted string fills both the dialog title and its body text.
            String title = activity.getString(R.string.gift_premium_popup, user.getName());

            CustomDialog dialog = new CustomDialog.Builder(activity)
                    .withTitle(title)
                    .withText(title)
                    .addButton(CustomDialog.Builder.ACTION_POSITIVE, positiveButtonTitle,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(@NonNull View v) {
                                    // Disables the gift button while work is running and
                                    // re-enables it on error or failure; success calls
                                    // explodeButton for the recipient.
                                    PurchaseListener purchaseListener = new PurchaseListener() {
                                        @Override
                                        public void begin() {
                                            view.setEnabled(false);
                                        }

                                        @Override
                                        public void success() {
                                            view.explodeButton(user.getId());
                                        }

                                        @Override
                                        public void error() {
                                            view.setEnabled(true);
                                        }

                                        @Override
                                        public void failure() {
                                            view.setEnabled(true);
                                        }
                                    };

                                    performGiftPremium(user.getId(), purchaseListener, placement);
                                }
                            },
                            true, false)
                    .addButton(CustomDialog.Builder.ACTION_NEGATIVE, activity.getString(android.R.string.cancel),
                            null, true, false)
                    .build();
            dialog.show();
        }
    }

    /**
     * Stores the inventory, tells the IabListener, then consumes at most one owned product per
     * query: the premium gift first, otherwise the first owned coin bundle in list order.
     */
    private class QueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {

        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (iabHelper != null) {
                if (result.isFailure()) {
                    Log.e(APP_NAME, "Failed to query inventory.");
                    Log.e(APP_NAME, result.getMessage());
                } else {
                    Log.d(APP_NAME, "Query inventory was successful.");
                    iabInventory = inventory;

                    // IAB is now updated, update views and what not.
                    //
                    if (iabListener != null) {
                        iabListener.queryDone();
                    }

                    if (inventory.hasPurchase(SKU_GIFT_PREMIUM)) {
                        // Consume...
                        //
                        Purchase giftPremium = inventory.getPurchase(SKU_GIFT_PREMIUM);
                        // Consuming with a null caller listener means the outcome reaches only the
                        // default listener and the IabListener.
                        iabHelper.consumeAsync(giftPremium, new ConsumeFinishedListener(null));
                        return;
                    }

                    for (String coinBundleSku : COINS_BUNDLE_SKUS) {
                        if (inventory.hasPurchase(coinBundleSku)) {
                            // Consume...
                            //
                            Purchase purchaseCoinsBundle = inventory.getPurchase(coinBundleSku);
                            iabHelper.consumeAsync(purchaseCoinsBundle, new ConsumeFinishedListener(null));
                            // Other owned bundles stay unconsumed until a later inventory query.
                            return;
                        }
                    }
                }
            }
        }
    }


    /**
     * One instance per launched flow; it hands its caller listener to the consume step and drops
     * its own reference so the caller is never notified twice.
     */
    private class IabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
        private PurchaseListener purchaseListener;

        IabPurchaseFinishedListener(PurchaseListener purchaseListener) {
            this.purchaseListener = purchaseListener;
        }

        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (iabHelper == null) {
                // Disposed.
                //
                error(null);
                return;
            }
            if (result.isFailure()) {
                error(result);

                // A user cancel still reports an error to the listeners but shows no dialog.
                if (!result.isUserCanceled()) {
                    showErrorDialog();
                }
            } else {
                success(purchase);
            }
        }

        private void success(Purchase purchase) {

            // Turns the localized price into a number for logging, for example "12,50 kr" becomes
            // "12.50 kr", then "12.50", then 12.5; this needs inventory details for the SKU.
            String facebookPrice = iabInventory.getSkuDetails(purchase.getSku()).getPrice();
            facebookPrice = facebookPrice
                    .replace(",", ".")
                    .replaceAll("[^0-9.]","")
                    .trim();
            FacebookLoggerDelegateProvider.newLogger(activity).logPurchase(Float.valueOf(facebookPrice),
                    purchase.getSku(),
                    Currency.getInstance(iabInventory.getSkuDetails(purchase.getSku()).getPriceCurrencyCode()));

            Log.d(APP_NAME, "Purchase was successful.");

            // Consume...
            //
            String sku = purchase.getSku();

            // Ownership of the caller listener moves to the consume step here.
            if (sku.equals(QkIapHelper.SKU_GIFT_PREMIUM)) {
                iabHelper.consumeAsync(purchase, new ConsumeFinishedListener(purchaseListener));
                purchaseListener = null;
            } else {
                for (String coinsBundleSku : COINS_BUNDLE_SKUS) {
                    if (sku.equals(coinsBundleSku)) {

                        iabHelper.consumeAsync(purchase, new ConsumeFinishedListener(purchaseListener));
                        purchaseListener = null;
                        return;
                    }
                }

                // Not a known product id.
                //
                error(null);
            }
        }

        /**
         * Tells the caller listener at most once, then always the default listener; a log line is
         * written only when a billing result exists.
         */
        private void error(IabResult result) {
            if (purchaseListener != null) {
                purchaseListener.error();
                purchaseListener = null;
            }

            iapPurchaseListener.error();

            if (result != null) {
                Log.e(APP_NAME, "Failed to purchase.");
                Log.e(APP_NAME, result.getMessage());
            }
        }
    }


    /**
     * After consumption the purchase is stored locally before the server sync, so a network
     * failure leaves it for a later resend.
     */
    private class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
        private PurchaseListener purchaseListener;

        ConsumeFinishedListener(PurchaseListener purchaseListener) {
            this.purchaseListener = purchaseListener;
        }

        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if (iabHelper == null) {
                // Disposed.
                //
                error(null);
                return;
            }

            if (result.isFailure()) {
                error(result);
            } else {
                Log.d(APP_NAME, "Consumption was successful.");
                String payload = purchase.getDeveloperPayload();
                String[] developerPayload = deserializeDeveloperPayload(payload);

                // Which product was consumed?
                //
                String sku = purchase.getSku();

                if (sku.equals(QkIapHelper.SKU_GIFT_PREMIUM)) {
                    // Gift premium.
                    //
                    long userId = Long.parseLong(developerPayload[0]);

                    // The gift is stored under the recipient id, which is what performGiftPremium
                    // looks up before buying again.
                    dbHandler.insertGiftPremium(userId, purchase);

                    syncGiftPremiumToServer(activity, dbHandler, purchase, purchaseListener, iapPurchaseListener, iabListener);
                    purchaseListener = null;

                    // Flurry
                    //
                    if (developerPayload.length == 2) {
                        String placement = developerPayload[1];
                        if (!TextUtils.isEmpty(placement)) {
                            // Event name joins placement and SKU, for example
                            // "shop_purchase_gift_premium".
                            String flurryEvent = String.format("%s_purchase_%s", placement, sku);
                            Log.d(APP_NAME, "Flurry logging gift premium " + flurryEvent + " to " + userId);
                            FlurryDelegateProvider.getDelegate().logEvent(flurryEvent);
                        }
                    }
                    return;
                }

                for (String coinsBundleSku : COINS_BUNDLE_SKUS) {
                    if (sku.equals(coinsBundleSku)) {
                        dbHandler.insertPurchase(purchase);

                        syncCoinsToServer(activity, dbHandler, purchase, purchaseListener, iapPurchaseListener, iabListener);
                        purchaseListener = null;

                        // Flurry
                        //
                        if (developerPayload.length == 1) {
                            String placement = developerPayload[0];
                            if (!TextUtils.isEmpty(placement)) {
                                String flurryEvent = String.format("%s_purchase_%s", placement, sku);
                                Log.d(APP_NAME, "Flurry logging coins " + flurryEvent);
                                FlurryDelegateProvider.getDelegate().logEvent(flurryEvent);
                            }
                        }
                        return;
                    }
                }

                // Not a known product id.
                //
                Log.d(APP_NAME, "Consumed unknown product id!!");
                // A consumed SKU outside both lists gets no local record and no server sync.
                error(null);
            }
        }

        /**
         * Same notification order as the purchase-finished error: caller once, then the default
         * listener, then a log only when a result exists.
         */
        private void error(IabResult result) {
            if (purchaseListener != null) {
                purchaseListener.error();
                purchaseListener = null;
            }

            iapPurchaseListener.error();

            if (result != null) {
                Log.e(APP_NAME, "Failed to consume purchase.");
                Log.e(APP_NAME, result.getMessage());
            }
        }
    }

    /**
     * Returns the store's localized price string, or null before a successful inventory query or
     * for a SKU without details.
     */
    public String getPrice(String sku) {
        if (iabInventory != null && iabInventory.hasDetails(sku)) {
            return iabInventory.getSkuDetails(sku).getPrice();
        }

        return null;
    }

    /**
     * begin runs before any work; success and error follow a server answer; failure follows a
     * network failure, when the purchase stays stored.
     */
    public interface PurchaseListener {

        void begin();
        void success();
        void error();
        void failure();
    }

    /**
     * Called only from the purchase-finished path after the helper is checked for null, so the
     * activity is still set.
     */
    private void showErrorDialog() {
        CustomDialog errorDialog = new CustomDialog.Builder(activity)
                .withTitle(R.string.error_oops_title)
                .withText(R.string.error_inapp_0_message)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, activity.getString(android.R.string.ok), null, true, false)
                .build();
        errorDialog.show();
    }

}
