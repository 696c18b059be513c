package se.brisatra.quizkampen.models.monthlyquiz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QkMonthlyQuizImage implements Serializable {

    public static final long serialVersionUID = 6L;

    @SerializedName("url_ldpi")
    private String urlLdpi;
    @SerializedName("url_mdpi")
    private String urlMdpi;
    @SerializedName("url_hdpi")
    private String urlHdpi;
    @SerializedName("url_xhdpi")
    private String urlXhdpi;

    /**
     * These flags stay false when their keys are absent from the JSON.
     */
    @SerializedName("logotype")
    private boolean logotype;
    @SerializedName("tempdeleted")
    private boolean tempDeleted;
    @SerializedName("center")
    private boolean center;
    @SerializedName("copyright")
    private String copyright;
    @SerializedName("profilepic")
    private boolean profilePic;

    public boolean isLogotype() {
        return logotype;
    }

    public boolean isTempDeleted() {
        return tempDeleted;
    }

    public boolean isCenter() {
        return center;
    }

    public String getCopyright() {
        return copyright;
    }

    public boolean isProfilePic() {
        return profilePic;
    }

    /**
     * Returns the hdpi URL, the same value as getUrlHdpi, whatever the device density.
     */
    public String getUrl() {
        return urlHdpi;
    }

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
