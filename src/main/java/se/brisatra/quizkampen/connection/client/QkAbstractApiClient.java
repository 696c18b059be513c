/*
 * Builds the shared HTTP stack used by both concrete clients. The constructor gathers device,
 * locale and version details, asks the subclass for the base URL, and creates one OkHttp client
 * with a persistent cookie store and a Retrofit service. Every request passes through a single
 * interceptor. It signs a rebuilt URL, the timestamp and the pending AUTH_BASE with an HMAC, adds
 * device and license headers, and then clears AUTH_BASE. SERVER_URL, AUTH_BASE and SENDER_ID are
 * static, so all instances share them, and SERVER_URL holds the base URL of the client built most
 * recently.
 */
package se.brisatra.quizkampen.connection.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.vending.licensing.LicenseFlaker;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import retrofit.Retrofit;

import packageverify.PackageVerifier;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.cookie.SharedPreferencesCookieStore;
import se.brisatra.quizkampen.helpers.Base64Helper;
import se.brisatra.quizkampen.helpers.FbAttributionHelper;
import se.brisatra.quizkampen.helpers.FeoScreenSizeHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.deviceinfo.AbstractDeviceInfoHelper;
import se.brisatra.quizkampen.helpers.deviceinfo.DeviceInfoHelper;
import se.brisatra.quizkampen.models.FeoSize;

public abstract class QkAbstractApiClient {
    @NonNull private final String mStaticHeaderDeviceInfo;
    @NonNull private final String mStaticHeaderDeviceType;
    /**
     * SimpleDateFormat is not thread-safe, so each thread that signs a request gets its own
     * instance. The pattern has no zone, so clientdate uses the device's default time zone.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        }
    };
    private final IQkApiService mService;
    /**
     * One-shot extra input for the next request's HMAC. A wrapper sets it before building a call,
     * and the interceptor appends it to the signed string and resets it to empty after every
     * request. Both client types share it.
     */
    public static String AUTH_BASE = "";
    public static String SERVER_URL = "";
    public static String SENDER_ID;
    private OkHttpClient mClient;
    private CookieStore mCookieStore;
    private String mUserAgent;
    private String mLocale;
    private String mAdvertisingId;
    private boolean isPiggyBackLvl;
    private String mLicenseSignature;
    private String mLicenseData;
    private boolean isDevelopmentServer;
    private String mHmacSecret;
    private String mAttributionId;

    public abstract String generateBaseUrl(@NonNull Context context);
    abstract IQkApiService getService(@Nullable Context context);

    /**
     * Header values and the HMAC key are read first. createRetrofit then calls the subclass's
     * generateBaseUrl before the subclass constructor has run, and that call may set
     * isDevelopmentServer.
     */
    QkAbstractApiClient(@NonNull Context context) {
        mStaticHeaderDeviceType = getDeviceType(context);
        AbstractDeviceInfoHelper dh = DeviceInfoHelper.getInstance(context);
        mStaticHeaderDeviceInfo = dh.getDeviceName();
        mUserAgent = generateUserAgent(context);
        mHmacSecret = context.getString(R.string.hmac_secret);
        Locale l = context.getResources().getConfiguration().locale;
        mLocale = l.toString().replace("_", "-");
        Retrofit retrofit = createRetrofit(context);
        mService = retrofit.create(IQkApiService.class);
        isPiggyBackLvl = false;
        mAttributionId = FbAttributionHelper.getAttributionId(context.getContentResolver());
        initSenderId(context);
    }

    /**
     * getInstance only builds a client when none is held, so an existing singleton is returned
     * untouched.
     */
    public static void cookieInit(@NonNull Context context) {
        if (ProductHelper.getProduct(context) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            QkGaeApiClient.getInstance(context);
        } else {
            QkEnterpriseApiClient.getInstance(context);
        }
    }

    // Recursively splits the string and swaps the halves on every other depth.
    private static String scramble(String str, int base, int idx) {
        idx += 1;
        StringBuilder sb = new StringBuilder();
        // The string is only ever cut in two: the first piece has length / base characters, and
        // recursion stops once a piece is shorter than base. idx is the depth, so both halves at
        // one level share the same swap decision. Example with base 2: abcdef splits at depth 1
        // into abc and def, kept in order. At depth 2, abc splits into a and bc, which are
        // swapped, and bc keeps its order at depth 3, giving bca. def likewise gives efd, so the
        // result is bcaefd.
        int chunk = str.length() / base;
        if (chunk > 0) {
            String str1 = str.substring(0, chunk);
            String str2 = str.substring(chunk);
            if (idx % 2 == 0) {
                sb.append(scramble(str2, base, idx));
                sb.append(scramble(str1, base, idx));
            } else {
                sb.append(scramble(str1, base, idx));
                sb.append(scramble(str2, base, idx));
            }
        } else {
            sb.append(str);
        }
        return sb.toString();
    }

    private static InputStream getCertInputStream(Context context) throws IOException {
        AssetManager assetManager = context.getAssets();
        return assetManager.open("ts.bks");
    }

    @SuppressWarnings({"all"})
    private static String sslString;

    @SuppressWarnings("all")
    private static String getSSLString() {
        if (TextUtils.isEmpty(sslString)) {
            sslString = "KEYSTORE_PASSWORD";
        }
        return sslString;
    }

    @NonNull
    private static String generateUserAgent(Context context) {
        String userAgentPrefix = context.getString(R.string.user_agent_prefix);
        StringBuilder sb = new StringBuilder(userAgentPrefix);
        sb.append(" gzip ");
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            if (QkHelper.isInstalledByAmazon(context)) {
                sb.append("Z");
            }
            PackageInfo packageInfo = PackageVerifier.fetchPackageInfo(packageManager, packageName, 0);
            sb.append(" ").append(packageInfo.versionName.replaceAll("\\w+-", ""));
        } catch (PackageManager.NameNotFoundException e) {
            sb.append("0.9.9");
        }
        return sb.toString();
    }

    IQkApiService getService() {
        return mService;
    }

    /**
     * Only swaps the reference and does not touch the cookie handler already installed on mClient.
     */
    CookieStore setCookieStore(CookieStore cookieStore) {
        mCookieStore = cookieStore;
        return mCookieStore;
    }

    CookieStore getCookieStore() {
        return mCookieStore;
    }

    OkHttpClient getHttpClient() {
        return mClient;
    }

    /**
     * Characters outside the listed class are deleted. The rest is scrambled with bases 2, 3 and 5
     * in that order, each pass working on the previous output. The result is signed with
     * HMAC-SHA256 under the resource secret and Base64-encoded. Returns null, after logging, if
     * the algorithm or key cannot be initialised.
     */
    private String createHmac (String authString) {
        final String stringRegexpReplace = "[^-abefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPRSTUXYZ012346789 ,.()]";

        String sum = null;

        authString = authString.replaceAll(stringRegexpReplace, "");

        SecretKeySpec signingKey = new SecretKeySpec(mHmacSecret.getBytes(), "HmacSHA256");
        Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);

            int[] divisors = {2, 3, 5};

            for(int base : divisors) {
                authString = scramble(authString, base, 0);
            }

            byte[] digest = mac.doFinal(authString.getBytes());

            sum = Base64Helper.encodeToString(digest, 2);

        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            Crashlytics.logException(e);
            Log.e(QkAbstractApiClient.class.getName(), e.getClass().getName(), e);
        }

        return sum;
    }

    private void initSenderId(@NonNull Context context) {
        SENDER_ID = "YOUR_GCM_SENDER_ID";

        if (QkHelper.isSwedenOrNorway(context)) {
            SENDER_ID = "YOUR_GCM_SENDER_ID_SE_NO";
        }
    }

    /**
     * Cookies persist through SharedPreferencesCookieStore and are all accepted, redirects are not
     * followed, and connect, read and write each time out after 30 seconds. The subclass base URL
     * is stored in SERVER_URL before Retrofit receives it.
     */
    private Retrofit createRetrofit(@NonNull final Context context) {
        Retrofit.Builder base = new Retrofit.Builder();
        mClient = new OkHttpClient();

        SERVER_URL = generateBaseUrl(context);

        base.baseUrl(SERVER_URL);

        mCookieStore = new SharedPreferencesCookieStore(context);

        mClient.setCookieHandler(new CookieManager(mCookieStore, CookiePolicy.ACCEPT_ALL));
        mClient.setFollowRedirects(false);
        mClient.setFollowSslRedirects(false);
        mClient.setConnectTimeout(30 * 1000, TimeUnit.MILLISECONDS);
        mClient.setReadTimeout(30 * 1000, TimeUnit.MILLISECONDS);
        mClient.setWriteTimeout(30 * 1000, TimeUnit.MILLISECONDS);

        if (!isDevelopmentServer()) {

        }

        mClient.interceptors().add(new Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                // Re-read on every request rather than cached at construction.
                mAdvertisingId = DeviceInfoHelper.getInstance(context).getId();
                Request originalRequest = chain.request();
                Request.Builder builder;

                String tempAuthBase = AUTH_BASE;

                if (TextUtils.isEmpty(tempAuthBase)) {
                    tempAuthBase = "";
                }

                String originalUrlStr = originalRequest.urlString();

                String[] split = originalUrlStr.split("\\?");

                String urlPart = split[0];

                if (split.length > 1) {
                    String originalParamPart = split[1];

                    StringBuilder paramBuilder = new StringBuilder();
                    paramBuilder.append("?");

                    String[] pairs = originalParamPart.split("&");

                    // The rebuilt query feeds only the signature; the URL actually sent is
                    // unchanged. Names are kept as they are, and values go through URLEncoder with
                    // commas restored. A pair without = gains a trailing =, and anything after a
                    // second = is dropped, so ids=1,2&flag&a=b=c becomes ids=1,2&flag=&a=b.
                    for (int i = 0; i < pairs.length; i++) {
                        String[] valParts = pairs[i].split("=");

                        paramBuilder.append(valParts[0]);
                        paramBuilder.append("=");
                        if (valParts.length > 1) {
                            paramBuilder.append(URLEncoder.encode(valParts[1]).replaceAll("%2C", ","));
                        }

                        if (i + 1 < pairs.length) {
                            paramBuilder.append("&");
                        }
                    }

                    urlPart += paramBuilder.toString();
                }

                if (TextUtils.isEmpty(tempAuthBase)) {
                    tempAuthBase = "";
                }

                String now = getFormattedNow();
                // The same now string is sent as clientdate, so the signed timestamp matches the
                // header.
                String tempBase = urlPart + now + tempAuthBase;
                String hmacHeader = createHmac(tempBase);
                builder = originalRequest.newBuilder();
                builder.header("User-Agent", mUserAgent);
                builder.header("dt", mStaticHeaderDeviceType);
                builder.header("device-info", mStaticHeaderDeviceInfo);
                builder.header("clientdate", now);
                // For en-US this sends en-us;q=1, en;q=0.9.
                builder.header("Accept-Language", mLocale.toLowerCase(Locale.ENGLISH) + ";q=1, en;q=0.9");
                builder.header("hmac", hmacHeader);

                builder.removeHeader("authorization");

                String screenWidth = null;
                String screenHeight = null;

                FeoSize screenSize = FeoScreenSizeHelper.getSize();
                if (!screenSize.isEmptySize()) {
                    screenWidth = String.valueOf(screenSize.getWidth());
                    screenHeight = String.valueOf(screenSize.getHeight());
                }

                if (!TextUtils.isEmpty(mAdvertisingId)) {
                    builder.header("android-id", mAdvertisingId);
                }

                if (!TextUtils.isEmpty(mAttributionId)) {
                    builder.header("attrib-id", mAttributionId);
                }

                if (!TextUtils.isEmpty(screenWidth)) {
                    builder.header("w", screenWidth);
                }

                if (!TextUtils.isEmpty(screenHeight)) {
                    builder.header("h", screenHeight);
                }

                // License state is reloaded on every request, so ld and ls are sent only while
                // both stored values exist.
                addLvl(context);

                if (isPiggyBackLvl) {
                    builder.header("ld", mLicenseData);
                    builder.header("ls", mLicenseSignature);
                }

                Request request = builder.build();

                // Cleared only after this request's signature used it, so later requests are
                // signed without it.
                AUTH_BASE = "";

                return chain.proceed(request);
            };
        });

        base.addConverterFactory(PureJsonConverterFactory.create());
        base.addConverterFactory(RawStringConverterFactory.create());
        base.client(mClient);

        return base.build();
    }

    private String getFormattedNow() {
        Date creationDate = new Date();
        return dateFormatter.get().format(creationDate);
    }

    /**
     * Builds a three-letter type. It starts with a, then z for Amazon installs or p otherwise,
     * then l for a non-premium app whose product id is not 2, else p. A non-Amazon, non-premium
     * install of another product gives apl.
     */
    private String getDeviceType(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("a");

        if (QkHelper.isInstalledByAmazon(context)) {
            sb.append("z");
        } else {
            sb.append("p");
        }

        if (!QkSettingsHelper.isPremiumApp(context) && ProductHelper.getProduct(context) != 2) {
            sb.append("l");
        } else {
            sb.append("p");
        }

        return sb.toString();
    }

    /**
     * If either stored value is missing, the flag is cleared so ld and ls stop being sent,
     * although the fields keep their previous contents.
     */
    private void addLvl(@NonNull Context context) {
        PreferenceObfuscator po = LicenseFlaker.po(context);
        String input = po.getString("input", null);
        String result = po.getString("result", null);

        if (null != input && null != result) {
            setLicense(input, result);
            isPiggyBackLvl = true;
        } else {
            isPiggyBackLvl = false;
        }
    }

    private void setLicense(String input, String result) {
        mLicenseData = input;
        mLicenseSignature = result;
    }

    public boolean isDevelopmentServer() {
        return isDevelopmentServer;
    }

    void setIsDevelopmentServer(boolean isDevelopmentServer) {
        this.isDevelopmentServer = isDevelopmentServer;
    }
}
