/*
 * Decides which QkLanguage the app shows, using a country code taken from the package name. That
 * code picks the QkLanguageBundle whose array every QkLanguage lookup scans. loadLocale tries, in
 * order, the saved setting, the premium or lite lookups, the SIM or network country, the system
 * locale and finally the bundle default, then stores the result through QkSettingsHelper.
 * handleLocale runs that chain only when multi-language applies. setLocale separately pushes a
 * language and country into the process default Locale and the activity's resources.
 */
package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.brisatra.quizkampen.connection.client.QkGaeApiClient;

public class QkLanguageHelper {

    public static final String TAG = "QkLanguageHelper";

    /**
     * For the other product the countryCode is ignored. Otherwise countryCode must be non-null,
     * and only "uk" (in any case) selects ENGLAND while every other code gives DEFAULT. Note the
     * match is on "uk", not the ISO code "gb".
     */
    public static QkLanguageBundle getLanguageBundle(Context context, String countryCode) {
        QkLanguageBundle lb;
        if (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL) {
            lb = QkLanguageBundle.PIXDUEL;
        } else {
            countryCode = countryCode.toLowerCase();
            lb = QkLanguageBundle.DEFAULT;
            if (countryCode.equals("uk"))
                lb = QkLanguageBundle.ENGLAND;
        }
        return lb;
    }

    public static QkLanguageBundle getLanguageBundle(Context context) {
        String countryCode = getCountryCodeFromPackage(context);
        QkLanguageBundle lb;
        lb = QkLanguageHelper.getLanguageBundle(context, countryCode);
        return lb;
    }

    /**
     * Names of 23 characters or fewer keep "sv". Longer names take the whole segment after the
     * product prefix when the regex matches, so the result may exceed two letters (isAsianVersion
     * checks "jp2"). A name with no dot after that segment fails the match and falls back to the
     * two characters at index 23. Callers therefore always get a non-null code.
     */
    private static String getCountryCodeFromPackage(Context context) {
        // idx 23 is the first character in iso 3166 country code, and ends with an .
        String countryCode = "sv";
        String packageName = context.getPackageName().toLowerCase();
        int packageNameLength = packageName.length();

        if (packageNameLength > 23) {

            Pattern p = Pattern.compile("se\\.brisatra.quizkampen\\.([^\\.]+)\\..*");
            if (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL) {
                p = Pattern.compile("se\\.brisatra.pixduel\\.([^\\.]+)\\..*");
            }
            Matcher m = p.matcher(packageName);
            if (m.matches()) {
                countryCode = m.group(1);
            } else {
                countryCode = packageName.substring(23, 25);
            }
        }
        return countryCode;
    }

    /**
     * For the other product this depends on the saved language being JAPAN. Otherwise it depends
     * only on the package country being one of jp, jp2, id or cn, whatever language is selected.
     */
    public static boolean isAsianVersion(Context context) {
        boolean asian = false;
        if (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL) {
            asian = QkSettingsHelper.getSelectedLanguage(context) == QkLanguage.JAPAN;
        } else {
            String pk = getCountryCodeFromPackage(context);
            asian = pk.equals("jp") || pk.equals("jp2") || pk.equals("id") || pk.equals("cn");
        }
        return asian;
    }

    public static boolean isIndianVersion(Context context) {
        return getCountryCodeFromPackage(context).equals("in");
    }

    public static boolean isRussianVersion(Context context) {
        return getCountryCodeFromPackage(context).equals("ru");
    }

    /**
     * Derives the premium package name from the package country and product prefix. The "sv" check
     * runs last, so the short-name fallback maps to the fixed name without a country segment for
     * either product.
     */
    public static String getPremiumAppName(Context context) {
        String pk = getCountryCodeFromPackage(context);
        String pName = String.format("se.brisatra.quizkampen.%s.premium", pk);
        if (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL) {
            pName = String.format("se.brisatra.pixduel.%s.premium", pk);
        }
        if (pk.equals("sv"))
            pName = "se.brisatra.quizkampen.premium";
        return pName;
    }

    /**
     * For the base product this is true only when the package country is "uk", because
     * getLanguageBundle returns DEFAULT for every other code.
     */
    public static boolean isUsingMultiLanguage(Context context) {
        if (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL) {
            return true;
        } else {
            // check whether we have default or another language bundle set.
            String countryCode = QkLanguageHelper.getCountryCodeFromPackage(context);
            QkLanguageBundle lb = QkLanguageHelper.getLanguageBundle(context, countryCode);
            return lb != QkLanguageBundle.DEFAULT;
        }
    }

    /**
     * Returns null when there is no current user, which makes loadLocale fall through to
     * guessLanguage.
     */
    private static QkLanguage getLanguageFromLite(Activity activity) {
        QkLanguage selLanguage = null;
        // With a user, use the country from the package name.
        if (QkSettingsHelper.hasCurrentUser(activity)) {
            String langCountryCode = getCountryCodeFromPackage(activity);
            selLanguage = QkLanguage.getFromCountry(activity, langCountryCode);
        }
        return selLanguage;
    }


    /**
     * With no premium user it borrows the lite app's state. A user id of 0 means no lite user, so
     * the result stays null. Otherwise the lite app's stored locale string is deserialized, either
     * as a two-letter country or as lang_country, or the package country is used if that string is
     * null.
     */
    @Nullable
    private static QkLanguage getLanguageFromPremium(Activity activity) {
        QkLanguage selLanguage = null;
        if (QkSettingsHelper.hasCurrentUser(activity)) {
            // use the country from the package name.
            String langCountryCode = QkLanguageHelper.getCountryCodeFromPackage(activity);
            selLanguage = QkLanguage.getFromCountry(activity, langCountryCode);
            Log.d(TAG, "Premium: has user, got language=" + selLanguage.toString());
        } else {
            // User has not been created; try the lite app's user.
            long userId = QkSettingsHelper.getUserIdFromLiteApp(activity);
            if (userId != 0L) {
                String locale = QkSettingsHelper.getUserLocaleFromLiteApp(activity);
                if (locale != null) {
                    // locale is non-null here, so deserialize parses it rather than reading the
                    // device locale.
                    selLanguage = QkLanguage.deserialize(activity, locale);
                } else {
                    // use the country from the package name.
                    String langCountryCode = QkLanguageHelper.getCountryCodeFromPackage(activity);
                    selLanguage = QkLanguage.getFromCountry(activity, langCountryCode);
                }
            }
        }
        return selLanguage;
    }

    /**
     * SIM or network country comes first. If that is unavailable or matches no bundle entry, the
     * system resources' locale is used, and getFromLocale tries language plus country, then
     * country alone, then language alone. For example, a SIM reporting "us" yields USA when the
     * bundle contains it.
     */
    private static QkLanguage guessLanguage(Activity activity) {
        QkLanguage selLanguage = null;
        {
            String simCountryCode = getCountryCodeFromSim(activity);
            if (simCountryCode != null) {
                // get from sim card country
                Log.d(TAG, "guessLanguage: got "+simCountryCode+" from sim card.");
                selLanguage = QkLanguage.getFromCountry(activity, simCountryCode);
            }

            if (selLanguage == null) {
                Locale locale = Resources.getSystem().getConfiguration().locale;
                Log.d(TAG, "guessLanguage: reading from system locale "+locale.getCountry()+", "+locale.getLanguage());
                selLanguage = QkLanguage.getFromLocale(activity, locale);
            }
        }
        return selLanguage;
    }

    /**
     * Only two-character ISO values are accepted. The network country is consulted only when the
     * SIM value is unusable and the phone is not CDMA. Any exception while querying, including a
     * null manager, is swallowed and gives null.
     */
    public static String getCountryCodeFromSim(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry;
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // network country is not used on CDMA phones
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry;
                }
            }
        }
        catch (Exception e) { }
        return null;
    }

    public static void handleLocale(Activity activity) {
        if (isUsingMultiLanguage(activity)) {
            loadLocale(activity);
        }
    }


    /**
     * A saved choice short-circuits every other source, but the chosen language is still written
     * back with setSelectedLanguage on every call.
     */
    public static void loadLocale(Activity activity) {
        // user may have selected a language in settings!
        QkLanguage selLanguage = QkSettingsHelper.getSelectedLanguageNullIfNone(activity);
        if (selLanguage != null)
            Log.d(TAG, "getSelLang: " + selLanguage.toString());

        if (selLanguage == null) {
            // user did not select a language. use premium, lite or guess to find out which one we should show for now.
            if (QkSettingsHelper.isPremiumApp(activity)) {
                selLanguage = QkLanguageHelper.getLanguageFromPremium(activity);
                if (selLanguage != null)
                    Log.d(TAG, "getLangFromPremium: " + selLanguage.toString());
            } else {
                selLanguage = QkLanguageHelper.getLanguageFromLite(activity);
                if (selLanguage != null)
                    Log.d(TAG, "getLangFromLite: " + selLanguage.toString());
            }

            // Reached when the premium or lite lookup returned null, for example in the lite app
            // before a user exists.
            if (selLanguage == null) {
                selLanguage = QkLanguageHelper.guessLanguage(activity);
                if (selLanguage != null)
                    Log.d(TAG, "getLangFromGuess: " + selLanguage.toString());
            }
        }

        // Falls back to element 0 of the package's bundle.
        if (selLanguage == null) {
            Log.d(TAG, "guessLanguage: unable to get locale from settings, premium, lite or guess. Using default.");
            selLanguage = QkLanguageHelper.getLanguageBundle(activity).getDefault();
        }
        Log.d(TAG, "setLang: "+selLanguage.toString());
        QkSettingsHelper.setSelectedLanguage(activity, selLanguage);

    }

    /**
     * The new Configuration carries only the locale, and it replaces the base context's resource
     * configuration. The API client is reset last, after both the default Locale and the resources
     * reflect the new locale.
     */
    public static void setLocale(Activity activity, String lang, String country) {
        Locale locale = new Locale(lang, country);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());

        QkGaeApiClient.resetClient(activity);
    }
}
