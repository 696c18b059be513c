package se.brisatra.quizkampen.connection.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the time of the last full refresh of the game table (in SharedPreferences) and
 * whether a refresh request is running. The running flag is cleared where a request's end is
 * recorded (QkSettingsHelper's games-reload handlers and clearGameRefreshID); a request whose
 * failure nothing records lets it lapse after REFRESHING_TIMEOUT.
 */
public final class QkRefreshGametableHelper {
    private static final String PREFS_NAME = "qk_refresh_gametable";
    private static final String KEY_LAST_FULL_REFRESH = "last_full_refresh";
    private static final long REFRESHING_TIMEOUT = 10 * 1000L;
    private static final QkRefreshGametableHelper HANDLER = new QkRefreshGametableHelper();

    private long mRefreshingSince;

    private QkRefreshGametableHelper() {
    }

    public static QkRefreshGametableHelper getHandler() {
        return HANDLER;
    }

    public synchronized boolean isRefreshing() {
        long since = System.currentTimeMillis() - mRefreshingSince;
        return since >= 0 && since < REFRESHING_TIMEOUT;
    }

    public synchronized void setRefreshing() {
        mRefreshingSince = System.currentTimeMillis();
    }

    public synchronized void clearRefreshing() {
        mRefreshingSince = 0;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Records that the game table was fully refreshed now. */
    public static void setFullRefresh(Context context) {
        getPrefs(context).edit().putLong(KEY_LAST_FULL_REFRESH, System.currentTimeMillis()).apply();
        HANDLER.clearRefreshing();
    }

    /** Makes the next check ask for a full refresh. */
    public static void setPrepareFullRefresh(Context context) {
        getPrefs(context).edit().remove(KEY_LAST_FULL_REFRESH).apply();
    }

    public static boolean moreTimeSinceLastFullRefresh(Context context, long limit) {
        long last = getPrefs(context).getLong(KEY_LAST_FULL_REFRESH, 0);
        return System.currentTimeMillis() - last > limit;
    }
}
