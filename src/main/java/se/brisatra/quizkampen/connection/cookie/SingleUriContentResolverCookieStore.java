/*
 * Reads cookies from the lite app's content provider. initialize queries the provider, decodes
 * each row's cookie column with SerializableHttpCookie, and keeps the rows that decode. getCookies
 * returns what the last initialize loaded, so initialize must run first.
 */
package se.brisatra.quizkampen.connection.cookie;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * Reads the cookies that the lite app serves through its LoginDataProvider
 * (QkSettingsHelper.getCookieUri), so that the premium app can take over its login.
 */
public class SingleUriContentResolverCookieStore {
    /** LoginDataProvider's column with the encoded cookie */
    private static final String KEY_COOKIE = "cookie";

    private final Context mContext;
    private final List<HttpCookie> mCookies = new ArrayList<>();

    public SingleUriContentResolverCookieStore(Context context) {
        mContext = context;
    }

    public void initialize() {
        // Cleared first, so a repeated call replaces the list instead of appending, and a failed
        // query leaves it empty.
        mCookies.clear();
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(QkSettingsHelper.getCookieUri(mContext), null, null, null, null);
            // The false setting must match how the provider encoded the cookies, or the HttpOnly
            // boolean is misread.
            SerializableHttpCookie coder = new SerializableHttpCookie(false);
            // A null cursor, for example when the provider is absent, leaves the list empty.
            while (cursor != null && cursor.moveToNext()) {
                HttpCookie cookie = coder.decode(cursor.getString(cursor.getColumnIndex(KEY_COOKIE)));
                if (cookie != null) {
                    mCookies.add(cookie);
                }
            }
        } catch (SecurityException e) {
            // Only a SecurityException is caught here; access denial is logged and the list stays
            // as far as it was filled.
            Log.w(getClass().getSimpleName(), "No access to the lite app's cookies", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<HttpCookie> getCookies() {
        // Returns the internal list itself, so a later initialize changes what earlier callers
        // hold.
        return mCookies;
    }
}
