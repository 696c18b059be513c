/*
 * A CookieStore that keeps cookies in memory, in a map from a normalized URI to a list of cookies,
 * and mirrors every change to SharedPreferences. The constructor rebuilds the map from the stored
 * entries. add files each cookie under cookieUri, while get and getCookies filter with matches and
 * purge expired cookies on the way. Every public method is synchronized on the store, so the map
 * and the preferences change together.
 */
package se.brisatra.quizkampen.connection.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A CookieStore kept in the SharedPreferences "cookieStore" (keys "&lt;uri&gt;|&lt;cookie name&gt;",
 * values encoded by SerializableHttpCookie), so that the login cookie survives a restart.
 */
public class SharedPreferencesCookieStore implements CookieStore {
    private static final String PREFS_NAME = "cookieStore";
    private static final String KEY_DELIMITER = "|";
    private static final String AUTH_COOKIE = "auth";

    private final SharedPreferences mPrefs;
    private final SerializableHttpCookie mCoder = new SerializableHttpCookie(false);
    /**
     * Loaded once in the constructor; after that, each change updates both this map and the
     * preferences so they stay in step.
     */
    private final Map<URI, List<HttpCookie>> mCookies = new HashMap<>();

    public SharedPreferencesCookieStore(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            // The key is split at the last delimiter, leaving the cookie name after it. An entry
            // is skipped when it has no delimiter, is not a string, fails to decode, or has an
            // invalid URI.
            int i = entry.getKey().lastIndexOf(KEY_DELIMITER);
            HttpCookie cookie = entry.getValue() instanceof String ? mCoder.decode((String) entry.getValue()) : null;
            if (i > 0 && cookie != null) {
                try {
                    cookiesFor(new URI(entry.getKey().substring(0, i))).add(cookie);
                } catch (URISyntaxException ignored) {
                }
            }
        }
    }

    /**
     * Creates and registers an empty list on first use, so even a lookup leaves the URI in the
     * map, where getURIs will show it.
     */
    private List<HttpCookie> cookiesFor(URI uri) {
        List<HttpCookie> list = mCookies.get(uri);
        if (list == null) {
            list = new ArrayList<>();
            mCookies.put(uri, list);
        }
        return list;
    }

    /** The uri a cookie is kept under: scheme, host (the cookie's domain) and port of the request, the cookie's path. */
    private static URI cookieUri(URI uri, HttpCookie cookie) {
        String host = cookie.getDomain() != null ? cookie.getDomain() : uri.getHost();
        if (host == null) {
            // With no domain and no request host, the cookie is stored under the request URI
            // unchanged.
            return uri;
        }
        if (host.startsWith(".")) {
            host = host.substring(1);
        }
        try {
            return new URI(uri.getScheme() == null ? "http" : uri.getScheme(), null, host,
                    uri.getHost() == null ? -1 : uri.getPort(), cookie.getPath() == null ? "/" : cookie.getPath(), null, null);
        } catch (URISyntaxException e) {
            return uri;
        }
    }

    private static String key(URI uri, HttpCookie cookie) {
        return uri.toString() + KEY_DELIMITER + cookie.getName();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        URI cookieUri = cookieUri(uri, cookie);
        List<HttpCookie> list = cookiesFor(cookieUri);
        // HttpCookie equality is by name, domain and path, so this replaces a stored cookie with
        // the same identity instead of adding a duplicate.
        list.remove(cookie);
        if (cookie.hasExpired()) {
            // a cookie set with Max-Age=0 deletes the stored one
            mPrefs.edit().remove(key(cookieUri, cookie)).apply();
        } else {
            list.add(cookie);
            // The key uses the normalized URI, so remove and the purge in validCookies compute the
            // same key.
            mPrefs.edit().putString(key(cookieUri, cookie), mCoder.encode(cookie)).apply();
        }
    }

    private static boolean matches(URI stored, URI uri) {
        String domain = stored.getHost();
        String host = uri.getHost();
        if (domain == null || host == null) {
            return false;
        }
        domain = domain.toLowerCase();
        host = host.toLowerCase();
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        String storedPath = stored.getPath() == null || stored.getPath().isEmpty() ? "/" : stored.getPath();
        return (host.equals(domain) || host.endsWith("." + domain)) && path.startsWith(storedPath);
    }

    /** Returns the live cookies kept under the uris accepted by the filter (all uris when it is null). */
    private List<HttpCookie> validCookies(URI filter) {
        List<HttpCookie> result = new ArrayList<>();
        SharedPreferences.Editor editor = null;
        // Expired cookies are purged lazily here, from both the map and the preferences, with one
        // batched edit applied after the loop.
        for (Map.Entry<URI, List<HttpCookie>> entry : mCookies.entrySet()) {
            if (filter != null && !matches(entry.getKey(), filter)) {
                continue;
            }
            for (Iterator<HttpCookie> it = entry.getValue().iterator(); it.hasNext(); ) {
                HttpCookie cookie = it.next();
                if (cookie.hasExpired()) {
                    it.remove();
                    editor = editor == null ? mPrefs.edit() : editor;
                    editor.remove(key(entry.getKey(), cookie));
                } else if (!result.contains(cookie)) {
                    result.add(cookie);
                }
            }
        }
        if (editor != null) {
            editor.apply();
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return validCookies(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return validCookies(null);
    }

    @Override
    public synchronized List<URI> getURIs() {
        // Returns a copy, so callers cannot change the map. It includes URIs whose lists are
        // empty.
        return new ArrayList<>(mCookies.keySet());
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = false;
        SharedPreferences.Editor editor = mPrefs.edit();
        for (Map.Entry<URI, List<HttpCookie>> entry : mCookies.entrySet()) {
            // Searches every URI's list for the cookie and deletes each stored copy.
            if (entry.getValue().remove(cookie)) {
                editor.remove(key(entry.getKey(), cookie));
                removed = true;
            }
        }
        editor.apply();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean hadCookies = !mCookies.isEmpty();
        mCookies.clear();
        // Wipes the whole preferences file. The result is true whenever any URI key existed, even
        // if its lists were empty.
        mPrefs.edit().clear().apply();
        return hadCookies;
    }

    /**
     * @return the base url (scheme, host and port, ending with "/") of the server that set the
     * auth cookie, or null when there is none
     */
    public synchronized String getUrlFromAuthCookie() {
        for (Map.Entry<URI, List<HttpCookie>> entry : mCookies.entrySet()) {
            for (HttpCookie cookie : entry.getValue()) {
                if (AUTH_COOKIE.equals(cookie.getName()) && !cookie.hasExpired()) {
                    URI uri = entry.getKey();
                    return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + "/";
                }
            }
        }
        return null;
    }
}
