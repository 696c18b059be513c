package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Contract;

/**
 * Each entry is a country edition with a display name, a lower-case language code and a lower-case
 * country code. Lookups match these codes exactly, so new entries must also be lower case.
 */
public enum QkLanguage {

    ENGLAND                 ("United Kingdom", "en", "gb"),
    BRAZIL                  ("Brazil",         "pt", "br"),
    USA                     ("USA",            "en", "us"),
    CANADA                  ("Canada",         "en", "ca"),
    AUSTRALIA               ("Australia",      "en", "au"),
    PHILIPPINES             ("Philippines",    "tl", "ph"),
    POLAND                  ("Poland",         "pl", "pl"),
    FINLAND                 ("Finland",        "fi", "fi"),
    INDIA                   ("India",          "en", "in"),
    JAPAN                   ("Japan",          "ja", "jp"),
    KOREA                   ("Korea",          "ko", "kr"),
    INDONESIA               ("Indonesia",      "in", "id"),
    SOUTH_AFRICA            ("South Africa",   "en", "za"),
    ARGENTINA               ("Argentina",      "es", "ar"),
    THAILAND                ("Thailand",       "th", "th"),
    VIETNAM                 ("Vietnam",        "vi", "vn"),
    TURKEY                  ("Turkey",         "tr", "tr"),
    SINGAPORE               ("Singapore",      "en", "sg"),
    RUSSIA                  ("Russia",         "ru", "ru"),
    MEXICO                  ("Mexico",         "es", "mx");

    private String language;
    private String langCode;
    private String countryCode;
    QkLanguage(String language, String langCode, String countryCode) {
        this.language = language;
        this.langCode = langCode;
        this.countryCode = countryCode;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * @return If the language has "en" as language/language code. Even though it may be
     * spoken in multiple countries such as USA, UK, Canada etc.
     */
    public boolean isEnglishSpeaking() {
        return langCode == "en";
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getLangCode() {
        return langCode;
    }

    /**
     * Gives "lang_country", e.g. ENGLAND becomes "en_gb". Passing that string to deserialize finds
     * ENGLAND again when the bundle has it. A null language gives null.
     */
    public static String serialize(QkLanguage language) {
        // if none is set, we return null.
        if (language == null) {
            return null;
        } else {
            Log.d("QkLanguage", "serialize:"+language.langCode+"_"+language.countryCode);
            return language.langCode+"_"+language.countryCode;
        }
    }

    /**
     * Deserializes a language object from a string.
     * @param context (used for locale and language bundle lookup)
     * @param languageString null for auto detection from current locale, a string blah_BLAH where
     *                       blah is language (ISO 639 alpha-2 or alpha-3 code)
     *                       BLAH is country (ISO 3166 alpha-2 or alpha-3 code). Or a two-letter country code.
     */
    @Nullable
    public static QkLanguage deserialize(Context context, String languageString) {

        // With no string, the app's current locale is used. For example, en_US becomes "en_us",
        // which is split below.
        if (languageString == null) {
            Locale current = context.getResources().getConfiguration().locale;
            languageString = (current.getLanguage() + "_" + current.getCountry()).toLowerCase();
        }

        Log.d("QkLanguage", "deserialize:"+languageString);

        QkLanguage ret = null;
        // A two-letter string is read as a country code only. For example, "uk" becomes "gb" and
        // finds ENGLAND.
        if (languageString.length() == 2) {
            // we have country so look it up by country.
            ret = getFromCountry(context, languageString);

        } else {
            // we try to split it by _ to get country and language.
            String parts[] = languageString.split("_");
            if (parts.length == 2 && parts[0] != null && parts[1] != null) {
                String lang = parts[0], country = parts[1];
                Log.d("QkLanguage", "split:" + lang + ", " + country);
                ret = QkLanguage.get(context, lang, country);
            }
        }
        return ret;
    }

    /**
     * Deserializes a language object from a string.
     * @param context (used for language bundle lookup)
     * @param languageString null returns null, a string blah_BLAH where
     *                       blah is language (ISO 639 alpha-2 or alpha-3 code)
     *                       BLAH is country (ISO 3166 alpha-2 or alpha-3 code). Or a two-letter country code.
     */
    @Nullable
    @Contract("_, null -> null")
    public static QkLanguage deserializeNullIfNull(Context context, String languageString) {

        QkLanguage ret = null;
        if (languageString != null) {
            Log.d("QkLanguage", "deserialize:" + languageString);
            if (languageString.length() == 2) {
                // we have country so look it up by country.
                ret = getFromCountry(context, languageString);
            } else {
                // we try to split it by _ to get country and language.
                String parts[] = languageString.split("_");
                if (parts.length == 2 && parts[0] != null && parts[1] != null) {
                    String lang = parts[0], country = parts[1];
                    Log.d("QkLanguage", "split:" + lang + ", " + country);
                    ret = QkLanguage.get(context, lang, country);
                }
            }
        }
        return ret;
    }

    /**
     * Builds the lite package id from the code, e.g. "gb" becomes
     * "se.brisatra.quizkampen.gb.lite". startActivity throws if no app can handle the view intent.
     */
    public static void goUpgrade(Context context, String countryCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String appId = String.format("se.brisatra.quizkampen.%s.lite", countryCode);
        String linkStr = "market://details?id=" + appId;
        intent.setData(Uri.parse(linkStr));
        context.startActivity(intent);
    }

    /**
     * A null locale gives the bundle's first language. That is null for the DEFAULT bundle.
     */
    public static QkLanguage getFromLocale(Context context, Locale locale) {
        if (locale == null) {
            return QkLanguageHelper.getLanguageBundle(context).getDefault();
        } else {
            String countryCode = locale.getCountry(); // ISO 3166 alpha-2 country code
            String langCode    = locale.getLanguage(); // ISO 639-1 two letter code
            Log.d("QkLanguage", "getFromLocale:"+countryCode+", "+langCode);
            return getFromLangAndCountry(context, langCode, countryCode);
        }
    }

    /**
     * Prefers an exact language and country match. Otherwise it returns the first entry with that
     * language, in bundle order. For example, "en","nz" gives ENGLAND in the ENGLAND bundle. Codes
     * are compared as given, with no lower-casing and no "uk" mapping. A bundle with no languages
     * gives null.
     */
    @Nullable
    private static QkLanguage get(@NonNull Context context, @NonNull String langCode, @NonNull String countryCode) {
        List<QkLanguage> ret = new ArrayList<>();

        QkLanguage[] languages = QkLanguageHelper.getLanguageBundle(context).getLanguages();
        if (languages != null) {
            for (QkLanguage language : languages) {
                if (language.langCode.equals(langCode)) {
                    ret.add(language);
                }
            }
            for (QkLanguage language : ret) {
                if (language.countryCode.equals(countryCode)) {
                    return language;
                }
            }
            return ret.size() > 0 ? ret.get(0) : null;
        }
        return null;
    }

    /**
     * Returns the first bundle entry with this country, after lower-casing and mapping "uk" to
     * "gb".
     */
    public static QkLanguage getFromCountry(Context context, String countryCode) {
        if (countryCode == null)
            return null;
        Log.d("QkLanguage", "getFromCountry:" + countryCode);
        String convertedCountry = convertQkCountry(countryCode.toLowerCase());
        for (QkLanguage language : QkLanguageHelper.getLanguageBundle(context).getLanguages()) {
            if (language.countryCode.equals(convertedCountry)) {
                return language;
            }
        }
        return null;
    }

    public static QkLanguage getFromLang(Context context, String langCode) {
        if (langCode == null)
            return null;
        for (QkLanguage language : QkLanguageHelper.getLanguageBundle(context).getLanguages()) {
            if (language.langCode.equals(langCode)) {
                return language;
            }
        }
        return null;
    }

    /**
     * Tries language plus country, then country alone, then language alone. For example, "en","BR"
     * has no exact entry, so it falls back to BRAZIL by country. Returns null if either code is
     * null or the bundle has no languages.
     */
    public static QkLanguage getFromLangAndCountry(Context context, String langCode, String countryCode) {
        if (countryCode != null && langCode != null) {
            countryCode = convertQkCountry(countryCode.toLowerCase());
            langCode = langCode.toLowerCase();
            Log.d("QkLanguage", "getFromLangAndCountry:" + langCode + ", " + countryCode);
            QkLanguage[] languages = QkLanguageHelper.getLanguageBundle(context).getLanguages();
            if (languages != null) {
                for (QkLanguage language : languages) {
                    if (language.countryCode.equals(countryCode) && language.langCode.equals(langCode)) {
                        return language;
                    }
                }
                // fall back to country only, then language only
                QkLanguage ret = getFromCountry(context, countryCode);
                if (ret == null)
                    ret = getFromLang(context, langCode);

                return ret;
            }
        }
        return null;
    }

    /**
     * Expects lower case and throws on null. Only "uk" is rewritten, to the ISO code "gb".
     */
    public static String convertQkCountry(String countryCode) {
        if (countryCode.equals("uk")) {
            countryCode = "gb";
        }
        return countryCode;
    }

    @Override
    public String toString() {
        return "cc=" + this.countryCode + ", lc=" + this.langCode;
    }
}
