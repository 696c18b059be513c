/*
 * Defines fixed bundles of QkLanguage entries, each paired with two key strings: one bundle per
 * multi-language package and one for the other product. QkLanguageHelper chooses a bundle from the
 * product and the package country. QkLanguage lookups then scan the chosen bundle's array in
 * order, so that order decides both which entry wins a tie and which entry is the default.
 */
package se.brisatra.quizkampen.helpers;

public enum QkLanguageBundle {

    // English
    ENGLAND (new QkLanguage[] {
            QkLanguage.ENGLAND,
            QkLanguage.USA,
            QkLanguage.MEXICO,
            QkLanguage.CANADA,
            QkLanguage.AUSTRALIA,
            QkLanguage.BRAZIL,
            QkLanguage.FINLAND,
            QkLanguage.SOUTH_AFRICA,
            QkLanguage.ARGENTINA,
            QkLanguage.THAILAND,
            QkLanguage.VIETNAM,
            QkLanguage.TURKEY,
            QkLanguage.SINGAPORE,
    },
    // pubkey english
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAj+V73QedxDT2rxFPVN5Y5Bwy5cDPWyOpWDPCXDHv9WoQGZPxY9sMwe2aXaxM04z1DwGhdziT4qi2vor1fX2Nfyga7vc+AQ6r2KufakI1pfxT9ET5UqjrSK971rfe2//1zYaHH4daPXNiGwjvxMV/m0oTCdbhcK6ZIIhFPd7x1duu34BZHSBee8dmobTmgUj3S5dLEXhugEd62sJQbuBeLtKmDYMnJnyBjqUk1UnuaE/uYlyoyN9rD9myi2sarT0gPpxdqBYvtFpg59WZmIrh6lyX2Oh41FjWGP8RlNooHPfIQ2yCkzrISd8NP9ILbJp4QuMnEAd9mPPnB7m0eNONKwIDAQAB",
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5MBxZj5Tj1tkZV+61kq+pN2cPwOvER7LO3xBfMaejDPXmaT9J54Os0RkPrbt4JdfsmMfUixgIhvIJUhVFpl752+ysZfkneejW5OkhjyHW1PBCcBfvVESGJX4SKiwVOkUTtRKXgYQKymUaQkun6HICUYJ/0UxVQ1Kb5dLcOmIDcgHJ6SRJ72nj6REv8ynNmSHwInxxw1WzeU5icjMKqcw3KlNX/udBrX3eRbOlpp16bJdkXqQqY/tnQSbrJ0lVg5b1LFfMClVIBVU/OP2nLcfhUZw/hqPKtdnGry4ExPUpdKy4UYseyN6/I57JscyInhfdbe75iYKcxLa1Slx6qxIfQIDAQAB"
    ),
    // Bundle without languages, used for single-language packages.
    DEFAULT(null, null, null),



    // Pixduel product
    PIXDUEL(new QkLanguage[] {
        QkLanguage.USA,
        QkLanguage.ENGLAND,
        QkLanguage.AUSTRALIA,
        QkLanguage.RUSSIA,
        QkLanguage.JAPAN,
    },
    // pubkey english
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq/akINCfv+IImGcN6QY1OIYGXwMazyRqyd3XsJbrRigcBt8QZVX+iPyp23PvGV+nKCrS310Q2lbTVCKfOqQgGBZPNL6chiOViqtDEllM9bRu28Fdvn/LndzDVMNiis2sFTIBfmnV1K0dq4roKkMf7uWybOx94wZ7sQAeHCSUIHLihkqLRNjPgra8Cq/TjN6GUqeqnkwGMPjQfg+NMXyvKExh3ichUOku16HOZipt9mhFYKXvtsBSNRh4RmAVlrA2OzSpuR22YGsXBy3DWOPaeyMPPFIn2ZEGsBAmk+LI4mao2k5pX9AYA5fzW2/ZKOlCY8EBl7Xf8/p982GDzRRNwQIDAQAB",
    "MIIBIjANBgkqhkiG9w0TVAWFYYTJXT2XSHWCYmPXYLBHlKdpjAW2Y/dxe+hzxVTRDIrjtoBxuXSn0dHry4XI17Xgv7Tj4BMdySDeolMmMnIy0Ye7unZVGqX9OOwrS8SbmQoAlsnS9GSd3yNvrtosr/D3gQWTvOajysX5w/GbkZrNk3HI+mosDRLMDNSzlbtCNJbxitOq9RQpf2v+m/jvlBeaN0OOnCDQnGEvtu5xouRopaWlUyAHFNLLRZBJue1TeJEB1DarImqW60gNAnu71KnD31ReQu8ygM4ey2EeLLolFAALl+JLbrbkjYIWTRxMP+yvneUbk+I3St5OYIuG2b8GemcP6po/DoMXgDV3D2ZkR6XdFaUXeh8huTEQhhRS7zQTDQTG"
    )
    ;
    /**
     * Array order matters. getDefault returns element 0, and QkLanguage.get returns the first
     * language-code match when no country matches. For example, in ENGLAND a request for en with
     * country nz yields ENGLAND, the first en entry. The array is null for DEFAULT; get and
     * getFromLangAndCountry check for that null before looping.
     */
    private QkLanguage[] languages;
    /**
     * Both key strings are stored and returned unchanged by their getters; DEFAULT holds null for
     * each.
     */
    private String pPubKey;
    private String lPubKey;
    QkLanguageBundle(QkLanguage[] languages, String pPubKey, String lPubKey) {
        this.languages = languages;
        this.pPubKey = pPubKey;
        this.lPubKey = lPubKey;
    }

    public QkLanguage[] getLanguages() {
        return languages;
    }

    public String getPPubKey() {
        return pPubKey;
    }

    public String getLPubKey() {
        return lPubKey;
    }

    /**
     * Returns the first array entry, or null when the array is null or empty. ENGLAND gives
     * ENGLAND, the last constant gives USA, and DEFAULT gives null; loadLocale uses this as its
     * final fallback.
     */
    public QkLanguage getDefault() {
        return languages != null && languages.length > 0 ? languages[0] : null;
    }
}
