/*
 * Reads a single value from the Facebook app's attribution provider and returns the first row's
 * column. It returns null when the provider is missing, returns no rows, or denies access.
 */
package se.brisatra.quizkampen.helpers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the Facebook attribution id that the Facebook app provides (null when it is not installed).
 */
public final class FbAttributionHelper {
    private static final Uri ATTRIBUTION_ID_CONTENT_URI =
            Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    private static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";

    private FbAttributionHelper() {
    }

    public static String getAttributionId(ContentResolver contentResolver) {
        Cursor c = null;
        try {
            c = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, new String[]{ATTRIBUTION_ID_COLUMN_NAME}, null, null, null);
            // A null cursor means the provider is not available, for example when the Facebook app
            // is not installed.
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            return c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
        } catch (SecurityException e) {
            // When access is denied the method returns null instead of letting the exception
            // escape.
            return null;
        } finally {
            // The finally block closes the cursor on every path, including the early returns.
            if (c != null) {
                c.close();
            }
        }
    }
}
