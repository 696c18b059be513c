/*
 * Holds per-density URLs for a monthly quiz's question card image; QkMonthlyQuizCategory picks one
 * of them by screen density.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QkMonthlyQuizCardImage implements Serializable {

    public static final long serialVersionUID = 7L;

    /**
     * Each URL stays null when its key is missing from the JSON.
     */
    @SerializedName("url_ldpi")
    private String urlLdpi;
    @SerializedName("url_mdpi")
    private String urlMdpi;
    @SerializedName("url_hdpi")
    private String urlHdpi;
    @SerializedName("url_xhdpi")
    private String urlXhdpi;

    public String getUrlLdpi() {
        return urlLdpi;
    }

    public String getUrlMdpi() {
        return urlMdpi;
    }

    public String getUrlHdpi() {
        return urlHdpi;
    }

    public String getUrlXhdpi() {
        return urlXhdpi;
    }
}
