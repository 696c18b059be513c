// Stand-in for the app store's billing service (Google Play In-app Billing, the host), which is not rebuilt here.
// It answers unpaid: setup finds no store and a purchase does not go through; only a test's own call to
// IabHelper.setStoreForTest makes it answer paid.
package se.brisatra.quizkampen.helpers.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The store's products (SkuDetails) and the user's owned purchases, by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }
}
