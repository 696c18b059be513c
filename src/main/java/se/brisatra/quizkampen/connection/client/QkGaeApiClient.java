/*
 * Singleton client for the non-enterprise product, whose base URL can come from stored cookies.
 * When the saved cookies belong to a host outside SERVER_URL, the URL recorded in the auth cookie
 * is used; otherwise the quiz_server_url resource is used. Callers can drop and rebuild the
 * client, clear its cookies, or import cookies from a content resolver store, copied onto the
 * current server host. Hosts containing :8080, appspot or playground mark a development server.
 */
package se.brisatra.quizkampen.connection.client;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.jetbrains.annotations.Contract;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.cookie.SharedPreferencesCookieStore;
import se.brisatra.quizkampen.connection.cookie.SingleUriContentResolverCookieStore;

public final class QkGaeApiClient extends QkAbstractApiClient {
    private static volatile QkGaeApiClient mInstance;
    private static final Object LOCK = new Object();

    @Contract("!null -> !null")
    public static QkGaeApiClient getInstance(@Nullable Context context) {
        QkGaeApiClient r = mInstance;
        if (r == null) {
            synchronized (LOCK) {
                r = mInstance;
                if (r == null) {
                    if (context == null) { return null; }
                    r = new QkGaeApiClient(context);
                    mInstance = r;
                }
            }
        } return r;
    }

    private QkGaeApiClient(@NonNull Context context) {
        super(context);
    }

    @Override
    public String generateBaseUrl(@NonNull Context context) {
        CookieStore cookieStore = new SharedPreferencesCookieStore(context);

        // Only the first cookie's domain is compared with SERVER_URL. On a first construction
        // SERVER_URL is still empty, so any stored cookie with a non-empty domain enters this
        // branch.
        if (!cookieStore.getCookies().isEmpty() && !SERVER_URL.contains(cookieStore.getCookies().get(0).getDomain())) {
            String urlFromAuthCookie = ((SharedPreferencesCookieStore) cookieStore).getUrlFromAuthCookie();

            // A null URL, or one naming legacy-host, falls through to the resource URL. A cookie
            // URL is returned as stored, without a trailing slash being added.
            if (urlFromAuthCookie != null && !urlFromAuthCookie.contains("legacy-host")) {
                if (urlFromAuthCookie.contains(":8080") || urlFromAuthCookie.contains("appspot") || urlFromAuthCookie.contains("playground")) {
                    setIsDevelopmentServer(true);
                }

                return urlFromAuthCookie;
            }
        }

        String stringValue = context.getString(R.string.quiz_server_url);

        if (stringValue.contains(":8080") || stringValue.contains("appspot") || stringValue.contains("playground")) {
            setIsDevelopmentServer(true);
        }

        if (!stringValue.endsWith("/")) {
            stringValue += "/";
        }

        return stringValue;
    }

    /**
     * Order: the old singleton is dropped and the wrapper's service invalidated before a fresh
     * client is built, which re-runs generateBaseUrl and may switch servers based on current
     * cookies.
     */
    public static void resetClient(@NonNull Context context) {
        QkGaeApiClient.invalidateClient();
        QkApiWrapper.invalidateService(QkGaeApiWrapper.getInstance(context));
        QkGaeApiClient.getInstance(context);
    }

    public static void invalidateClient() {
        mInstance = null;
    }

    public void clearCookies() {
        CookieStore cookieStore = getCookieStore();

        if (null != cookieStore) {
            cookieStore.removeAll();
        }
    }

    /**
     * Copies cookies from the content resolver store into a new SharedPreferences store, giving
     * each clone the host of the current base URL as its domain. If that URL cannot be parsed,
     * nothing is copied. Only when at least one cookie exists does the existing OkHttpClient
     * switch to the new store through a fresh CookieManager.
     */
    public void loadCookiesWithContentResolver(Context context) {
        CookieStore desStore = new SharedPreferencesCookieStore(context);
        SingleUriContentResolverCookieStore cookieStore = new SingleUriContentResolverCookieStore(context);
        cookieStore.initialize();
        List<HttpCookie> cookies = cookieStore.getCookies();

        String newDomain;

        try {
            newDomain = new URI(generateBaseUrl(context)).getHost();
        } catch (URISyntaxException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            return;
        }

        for (HttpCookie x : cookies) {
            HttpCookie myHttpCookie = (HttpCookie) x.clone();
            myHttpCookie.setDomain(newDomain);
            // URI.create on a bare host yields a relative URI with no scheme, and that URI is the
            // key the cookie is stored under.
            desStore.add(URI.create(newDomain), myHttpCookie);
        }

        if (!cookies.isEmpty()) {
            CookieStore cookeeStore = setCookieStore(desStore);
            getHttpClient().setCookieHandler(new CookieManager(cookeeStore, CookiePolicy.ACCEPT_ALL));

            // cookieInit builds a client only when none exists for the product, so the current
            // instance and its new cookie handler are kept.
            cookieInit(context);
        }
    }

    @Override
    @Contract("null -> null")
    IQkApiService getService(@Nullable Context context) {
        if (context == null) {
            return null;
        }

        return getInstance(context).getService();
    }
}
