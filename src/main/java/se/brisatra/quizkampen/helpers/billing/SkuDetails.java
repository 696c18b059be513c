// Stand-in for the app store's billing service (Google Play In-app Billing, the host), which is not rebuilt here.
// It answers unpaid: setup finds no store and a purchase does not go through; only a test's own call to
// IabHelper.setStoreForTest makes it answer paid.
package se.brisatra.quizkampen.helpers.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the store: its SKU, display price and currency.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final String mPriceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}
