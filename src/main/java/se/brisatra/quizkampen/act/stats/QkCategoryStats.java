/*
 * Holds one category's share of correct answers, built either from a JSON object or from given
 * values, and formats that share as a whole percentage.
 */
package se.brisatra.quizkampen.act.stats;

import org.json.JSONObject;

import se.brisatra.quizkampen.connection.common.QkJson;

public class QkCategoryStats {

    private double correctFrequency;
    private String categoryName;

    private static final String KEY_PERCENT = "percent";
    private static final String KEY_CATEGORY_NAME = "cat_name";

    public QkCategoryStats(JSONObject catStatObj){

        // optDouble gives NaN when the percent key is absent or not numeric.
        double cf = catStatObj.optDouble(KEY_PERCENT);
        String cn = QkJson.getString(catStatObj, KEY_CATEGORY_NAME);

        this.correctFrequency = cf;
        this.categoryName  = cn;
    }

    public QkCategoryStats(double correctFrequency, String categoryName) {
        this.correctFrequency = correctFrequency;
        this.categoryName = categoryName;
    }

    public double getCorrectFrequency() {
        return correctFrequency;
    }

    public String getCorrectFrequencyString(){
        // The fraction is scaled by 100 and truncated toward zero, so 0.876 becomes 87 and shows
        // as 87%; NaN casts to 0 and shows as 0%.
        int percentage = (int)(this.getCorrectFrequency()*100);
        String correctFrequencyString = percentage + "%";
        return correctFrequencyString;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
