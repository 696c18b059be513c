/*
 * One purchasable coin pack keyed by its SKU: setData(JSONObject) fills the coin amount and banner
 * texts from app data, and setData(SkuDetails) fills the price string; the two calls fill disjoint
 * fields. A missing "coins" key leaves coins at 0.
 */
package se.brisatra.quizkampen.models;

import org.json.JSONObject;

import se.brisatra.quizkampen.connection.common.QkJson;
import se.brisatra.quizkampen.helpers.billing.SkuDetails;

public class QkCoinsData {
    public int coins;
    public String cost;

    public String sku;
    public String coinsStr;
    public String bannerText;
    public String bannerColor;

    public QkCoinsData(String sku) {
        this.sku = sku;
    }

    public void setData(JSONObject inAppData) {
        coins = inAppData.optInt("coins");
        coinsStr = QkJson.getString(inAppData, "coins_str");
        bannerColor = QkJson.getString(inAppData, "color");
        bannerText = QkJson.getString(inAppData, "text");
    }

    public void setData(SkuDetails googleData) {
        cost = googleData.getPrice();
    }
}
