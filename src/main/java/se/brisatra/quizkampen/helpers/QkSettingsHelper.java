/*
 * Combines two roles: an instance holding settings delivered by the game server (numeric tuning
 * values, feature flags and raw JSON strings for price overrides, lifelines and coin bundles), and
 * static helpers that read and write device-local state in several SharedPreferences files. The
 * JSON strings are parsed lazily on first use and the parsed objects and per-key lookups are
 * cached on the instance. The static side covers push registration IDs keyed per user, a pending
 * game-refresh list with a failure counter, sound, notification, background and language choices,
 * and per-game-mode counters and seen flags. It also inspects installed packages, signing
 * certificates and a sibling app's content provider. The one piece of static mutable state is the
 * cached background index, which saveNewBg invalidates.
 */
package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpCookie;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import packageverify.PackageVerifier;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkJson;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.connection.cookie.SerializableHttpCookie;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.QkCoinsData;
import se.brisatra.quizkampen.models.QkLifelineViewData;
import se.brisatra.quizkampen.models.QkModel;
import se.brisatra.quizkampen.models.User;

/**
 * getId always returns SETTINGS_ID, so every instance stands for the same single settings record
 * however often it is rebuilt.
 */
public class QkSettingsHelper extends QkModel {
	public static final long SETTINGS_ID = 1;
	public static final String PREF_SETTINGS_NAME = "PREF_SETTINGS_NAME";
	public static final String PREF_KEY_GAME_REFRESH_LIST = "PREF_KEY_GAME_REFRESH_LIST";
	public static final String PREF_KEY_SHOULDREFRESH = "PREF_KEY_SHOULDREFRESH_NEW";


	public static final String PREF_KEY_MONTHLY_QUIZ = "PREF_KEY_MONTHLY_QUIZ";
	public static final String PREF_KEY_MONTHLY_QUIZ_STATS = "PREF_KEY_MONTHLY_QUIZ_STATS";
	public static final String PREF_KEY_CQM_ENABLED = "PREF_KEY_CQM_ENABLED";
	public static final String PREF_KEY_CQM_SEEN = "PREF_KEY_CQM_SEEN";
	public static final String PREF_KEY_WIQ_SEEN = "PREF_KEY_WIQ_SEEN";
	public static final String PREF_KEY_GAME_MODE = "PREF_KEY_GAME_MODE";
	public static final String PREF_KEY_LIFELINES_ENABLED = "PREF_KEY_LIFELINES_ENABLED";
	public static final String PREF_KEY_MONTHLY_QUIZ_SHOULD_SHOW_RULES = "PREF_KEY_MONTHLY_QUIZ_SHOULD_SHOW_RULES";
	/**
	 * The stored key text differs from the constant's name, so existing preference files depend on
	 * this exact string and renaming it would reset the counter.
	 */
	public static final String PREF_KEY_FAILED_ATTEMPTS = "FAILED_ATTEMPST";
	public static final String PREF_GAME_MODE = "PREF_GAME_MODE";

	public static final String PREF_KEY_IS_GUEST_USER = "PREF_KEY_IS_GUEST_USER";
	public static final String PREF_KEY_CHALLENGED_USER = "PREF_KEY_CHALLENGED_USER";

	public static final String PREF_KEY_SOUND = "SOUND";
	public static final String PREF_KEY_NOTIFICATION = "NOTIFICATION";
	public static final String PREF_KEY_NOTIFICATION_VIBRATE = "NOTIFICATION_VIBRATE";
	public static final String PREF_KEY_NOTIFICATION_SOUND = "NOTIFICATION_SOUND";
	public static final String PREF_USING_CRITTERCISM = "PREF_USING_CRITTERCISM";
	public static final String PREF_KEY_FONT_SIZE = "FONT_SIZE";

	public static final String PREF_BG_CONVERTED = "PREF_BG_CONVERTED";


	/**
	 * These per-user keys are never used bare; keyForUser appends the user ID, so each account on
	 * the device gets its own registration entries.
	 */
	private static final String KEY_REG_ID = "reg_id";
	private static final String KEY_IS_UPLOADED = "is_uploaded";
	private static final String KEY_OLD_REG_ID = "old_reg_id";
	private static final String KEY_VERSION_CODE = "version_code";
	private static final String KEY_CURRENT_USER = "current_user";
	private static final String KEY_LOCALE_STRING = "langcode";
	public static final String PREF_KEY_BG = "BG";
	/**
	 * Cache for getBackgroundInt. The value -1 means "not loaded" and forces a re-read from
	 * preferences; saveNewBg sets it back to -1 after every write.
	 */
	private static int bgId = -1;

	private static final String ENTERPRISE_PREF_KEY_COLOR_SCHEME_MANUALLY_SET = "COLOR_SCHEME_MANUALLY_SET";
	private static final String PREFERENCE_FILE_NAME_ENTERPRISE = "ENTERPRISE_PREFERENCES";

	private static final String KEY_LIFELINE_RULES = "lifeline_rules";

	/**
	 * Scalar values taken from the server settings payload; apart from currentUserID and
	 * refreshFrequency, no setter exists, so they change only by building a new instance.
	 */
	private double feoSeconds;
	private int maxFreeGames;
	private int giveUpPointLoss;
	private double premiumPopupFrequency;
	private double splashFrequency;
	private String adProvider;
	private long currentUserID;
	private int refreshFrequency;
	private int autoFullRefreshFreq;
	private String cornerImageURL;
	private String cornerURL;
	private String action;
	private String override;
	private String coinBundles;
	private String lifelines;
	private long freeCoinGenerationTime;
	private long freeCoinGenerationAmount;
	private double lifelineAdFrequency;
	private boolean isUsingLifeLineMode;
	private long startingCoins;
	private int imageQuestionRetries;
	private boolean isFbAnalyticsEnabled;
	private boolean isCqmEnabled;
	private boolean isReviewPopupEnabled;
	/**
	 * Final, unlike the other flags, so it is fixed at construction; the isWiqEnabled() getter
	 * further gates it on the running SDK level.
	 */
	private final boolean isWiqEnabled;
	private final boolean isPromoCodeEnabled;

	public QkSettingsHelper(double feoSeconds, int maxFreeGames, int giveUpPointLoss,
							 double premiumPopupFrequency, double splashFrequency, String adProvider, long currentUserID,
							 int refreshFrequency, int autoFullRefreshFreq, String cornerImageURL,
							 String cornerURL, String action, String override, String coinBundles, String lifelines,
							 long freeCoinGenerationTime, long freeCoinGenerationAmount, double lifelineAdFrequency,
							 boolean isUsingLifeLineMode, long startingCoins, int imageQuestionRetries,
							 boolean isFbAnalyticsEnabled, boolean isCqmEnabled, boolean isReviewPopupEnabled,
							 boolean isWiqEnabled, boolean isPromoCodeEnabled){
		super();

		this.feoSeconds = feoSeconds;
		this.maxFreeGames = maxFreeGames;
		this.giveUpPointLoss = giveUpPointLoss;
		this.premiumPopupFrequency = premiumPopupFrequency;
		this.splashFrequency = splashFrequency;
		this.adProvider = adProvider;
		this.currentUserID = currentUserID;
		this.refreshFrequency = refreshFrequency;
		this.autoFullRefreshFreq = autoFullRefreshFreq;
		this.override = override;
		this.coinBundles = coinBundles;
		this.lifelines = lifelines;
		this.freeCoinGenerationAmount = freeCoinGenerationAmount;
		this.freeCoinGenerationTime = freeCoinGenerationTime;
		this.lifelineAdFrequency = lifelineAdFrequency;
		this.isUsingLifeLineMode = isUsingLifeLineMode;
		this.startingCoins = startingCoins;
		this.imageQuestionRetries = imageQuestionRetries;
		this.isFbAnalyticsEnabled = isFbAnalyticsEnabled;
		this.isCqmEnabled = isCqmEnabled;
		this.isReviewPopupEnabled = isReviewPopupEnabled;
		this.isWiqEnabled = isWiqEnabled;
		this.isPromoCodeEnabled = isPromoCodeEnabled;

		// The corner promotion fields are kept only when a non-empty corner URL exists or the
		// action is one of the two tv values; otherwise all three stay null. For example,
		// cornerURL "" with action "tvn" keeps them, while cornerURL "" with action null drops
		// them.
		boolean hasCornerUrl = cornerURL != null && !cornerURL.equals("");
		boolean tvActionFlag = "tv_full".equals(action) || "tvn".equals(action);

		if(hasCornerUrl || tvActionFlag) {
			this.cornerImageURL = cornerImageURL;
			this.cornerURL = cornerURL;
			this.action = action;
		}
	}

	/**
	 * Returns the QUIZZES_MENU_NAME entry of the override JSON, or the empty string when the
	 * override text cannot be parsed as a JSON object.
	 */
	public String getMonthlyQuizMenuName(){
		String s = "";
		try {
			JSONObject json = new JSONObject(override);
			s = QkJson.getString(json, "QUIZZES_MENU_NAME");
		} catch (JSONException e) {}
		return s;
	}
	/**
	 * Parses the stored pending-refresh list of game IDs; returns null both when nothing is stored
	 * and when the stored text is not a valid JSON array.
	 */
	public static JSONArray getGameRefreshList(Context c) {
		String s = getGameRefreshPrefs(c).getString(PREF_KEY_GAME_REFRESH_LIST, null);
		JSONArray ja = null;
		if(s != null) {
			try {
				ja = new JSONArray(s);
			} catch (JSONException e) {
			}
		}
		return ja;
	}
	/**
	 * Only checks that a list string is stored, not that it parses or has entries, so an empty
	 * "[]" still counts as having games to refresh.
	 */
	public static boolean hasGamesToRefresh(Context c){
		String s = getGameRefreshPrefs(c).getString(PREF_KEY_GAME_REFRESH_LIST, null);
		return (s!=null);
	}
	/**
	 * After a successful reload, requests a full refresh next time and wipes all refresh
	 * bookkeeping: the pending ID list, the should-refresh flag and the failure counter.
	 */
	public static void handleSuccessfullGamesReload(Context c){
		QkRefreshGametableHelper.setFullRefresh(c);
		clearGameRefreshID(c);
		clearShouldRefreshGames(c);
		clearFailedAttempts(c);
	}
	public static void clearFailedAttempts(Context c){
		setFailedAttempts(0,c);
	}
	/**
	 * Uses commit, which writes synchronously, so a handleFailedGamesReload call that follows will
	 * read the updated count.
	 */
	public static void setFailedAttempts(int nFails, Context c){
		SharedPreferences hPrefs = getGameRefreshPrefs(c);
        SharedPreferences.Editor editor = hPrefs.edit();
		editor.putInt(PREF_KEY_FAILED_ATTEMPTS, nFails);
		editor.commit();
	}
	/**
	 * Counts consecutive failures and gives up on the incremental list once the stored count
	 * exceeds 2. From 0, failures one to three store 1, 2 and 3; the fourth finds 3, resets the
	 * counter, schedules a full refresh and clears the pending list. The refreshing state is
	 * cleared on every path.
	 */
	public static void handleFailedGamesReload(Context c){
		SharedPreferences hPrefs = getGameRefreshPrefs(c);
		int nFails=hPrefs.getInt(PREF_KEY_FAILED_ATTEMPTS,0);
		if (nFails>2){
			clearFailedAttempts(c);
			QkRefreshGametableHelper.setFullRefresh(c);
			clearGameRefreshID(c);
			clearShouldRefreshGames(c);
		}else{
			setFailedAttempts(nFails+1,c);
		}
		QkRefreshGametableHelper.getHandler().clearRefreshing();
	}

   	/**
   	 * Adds a game ID to the pending list only if it is absent, so repeated calls for the same game
   	 * store it once. Entries that are not numbers read as 0 through optLong during the duplicate
   	 * check.
   	 */
   	public static void appendGameRefreshID(Context c, long gid) {
		SharedPreferences hPrefs = getGameRefreshPrefs(c);

		JSONArray ja = getGameRefreshList(c);
		if(ja == null) {
			ja = new JSONArray();
		}

		boolean contains = false;
		for (int i = 0; i < ja.length(); i++) {
			long cgid = ja.optLong(i);
			if(cgid == gid) {
				contains = true;
				break;
			}
		}

		if(!contains) {
			ja.put(gid);

			// The whole array is rewritten as one string; there is no per-entry storage, so each
			// append costs a full parse and serialize.
			String s = ja.toString();

			SharedPreferences.Editor editor = hPrefs.edit();
			editor.putString(PREF_KEY_GAME_REFRESH_LIST, s);
			editor.commit();
		}
	}

	public static void clearShouldRefreshGames(Context c){
		SharedPreferences hPrefs = getGameRefreshPrefs(c);
			SharedPreferences.Editor editor = hPrefs.edit();
			editor.putBoolean(PREF_KEY_SHOULDREFRESH, false);

			editor.commit();
	}

	public static void setShouldRefreshGames(Context c){
		SharedPreferences hPrefs = getGameRefreshPrefs(c);

			SharedPreferences.Editor editor = hPrefs.edit();
			editor.putBoolean(PREF_KEY_SHOULDREFRESH, true);

			editor.commit();
	}
	/**
	 * Defaults to false, so a device that has never called setShouldRefreshGames reports no
	 * refresh needed.
	 */
	public static boolean shouldRefreshGames(Context c){
		SharedPreferences hPrefs = getGameRefreshPrefs(c);

			return hPrefs.getBoolean(PREF_KEY_SHOULDREFRESH, false);
	}
	public static void clearGameRefreshID(Context c) {
		SharedPreferences hPrefs = getGameRefreshPrefs(c);
		SharedPreferences.Editor editor = hPrefs.edit();
		// Writing null for a key is treated by SharedPreferences as removing it, so
		// hasGamesToRefresh reports false afterwards.
		editor.putString(PREF_KEY_GAME_REFRESH_LIST, null);
		editor.commit();
		QkRefreshGametableHelper.getHandler().clearRefreshing();
	}

	/**
	 * Defaults to true, so the rules are shown until setShouldShowMonthlyQuizRules stores false.
	 */
	public static boolean shouldShowMonthlyQuizRules(Context c) {
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		return sharedSettings.getBoolean(PREF_KEY_MONTHLY_QUIZ_SHOULD_SHOW_RULES, true);
	}

	public static void setShouldShowMonthlyQuizRules(Context c, boolean should) {
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedSettings.edit();
		editor.putBoolean(PREF_KEY_MONTHLY_QUIZ_SHOULD_SHOW_RULES, should);
		editor.apply();
	}

	/**
	 * The refresh bookkeeping lives in its own preferences file whose name equals the list key
	 * constant; the list, the should-refresh flag and the failure counter are all stored inside
	 * it.
	 */
	public static SharedPreferences getGameRefreshPrefs(Context c) {
		return c.getSharedPreferences(PREF_KEY_GAME_REFRESH_LIST, Context.MODE_PRIVATE);
	}

	/**
	 * Simple concatenation with no separator: key "reg_id" and user 42 give "reg_id42".
	 */
	public static String keyForUser(long user_id, String key) {
		return key + user_id;
	}

	public static String oldIdKey(long user_id) {
		return keyForUser(user_id, KEY_OLD_REG_ID);
	}

	public static String regIdKey(long user_id) {
		return keyForUser(user_id, KEY_REG_ID);
	}

	public static String uploadedKey(long user_id) {
		return keyForUser(user_id, KEY_IS_UPLOADED);
	}

	public static String versionCodeKey(long user_id) {
		return keyForUser(user_id, KEY_VERSION_CODE);
	}

	public static String getOldRegId(Context activity, long user_id) {
		SharedPreferences	sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		String key = oldIdKey(user_id);
		return sharedSettings.getString(key, null);
	}

	public static String getRegId(Context activity, long user_id) {
		SharedPreferences 	sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		String key = regIdKey(user_id);
		return sharedSettings.getString(key, null);
	}
	/**
	 * Copies a registration token kept on the User record into preferences and marks it uploaded.
	 * The token is cleared from the User and the database row saved only when commit reports
	 * success, so a failed write leaves the token in place for a later attempt.
	 */
	public static void moveRegIdFromSqlite(Context activity, User u, DatabaseHandler dbHandler){
		String reg_id = u.getApnTokenDeprecated();
		if(reg_id != null) {

			SharedPreferences sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = sharedSettings.edit();

			String regKey = regIdKey(u.getId());

			editor.putString(regKey, reg_id);

			String uploadKey = uploadedKey(u.getId());

			editor.putBoolean(uploadKey, true);
			if(editor.commit()) {

				u.setApnTokenDeprecated(null);

				dbHandler.saveUser(u);
			}
		}
	}

   	/**
   	 * Stores a new registration ID for a user. If a different ID was stored, it is kept under the
   	 * old-ID key; the upload flag becomes true only when the new ID equals the stored one.
   	 * Example: stored "A", new "B" gives old "A", current "B", uploaded false; new "A" instead
   	 * gives uploaded true. A null reg_id writes nothing.
   	 */
   	public static void setRegId(Context activity, long user_id, String reg_id) {
		SharedPreferences	sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedSettings.edit();

		String oldKey = oldIdKey(user_id);
		String regKey = regIdKey(user_id);

		String oldId = sharedSettings.getString(regKey, null);

		if(reg_id != null) {
			boolean newIdSameAsOld = reg_id.equals(oldId);

			if (oldId != null && !newIdSameAsOld) {
				editor.putString(oldKey, oldId);
			}

			editor.putString(regKey, reg_id);

			String uploadKey = uploadedKey(user_id);
			if(newIdSameAsOld) {
				editor.putBoolean(uploadKey, true);
			}
			else {
				editor.putBoolean(uploadKey, false);
			}

			// The app version code is recorded with the ID so haveOldRegId can detect an app
			// update; a 0 result from getVersionCode is not stored.
			String versionKey = versionCodeKey(user_id);
			int versionCode = getVersionCode(activity);
			if (versionCode > 0) {
				editor.putInt(versionKey, versionCode);
			}
		}


		editor.commit();
   	}

	public static boolean isRegIdUploaded(Context activity, long user_id) {
		SharedPreferences 	sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		String key = uploadedKey(user_id);
		return sharedSettings.getBoolean(key, false);
	}

	/**
	 * Despite its name, this writes the upload flag under the per-user upload key and leaves the
	 * version code and the old ID untouched.
	 */
	public static void setVersionCode(Context activity, long user_id, boolean isUploaded) {
		SharedPreferences 	sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedSettings.edit();
		String key = uploadedKey(user_id);
		editor.putBoolean(key, isUploaded);
		editor.commit();
	}

	public static int getStoredVersionCode(Context activity, long user_id) {
		SharedPreferences 	sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		String key = versionCodeKey(user_id);
		return sharedSettings.getInt(key, 0);
	}

   	/**
   	 * Besides setting the upload flag, removes the saved old ID, so once an upload is confirmed
   	 * the previous registration is no longer tracked.
   	 */
   	public static void setIsRegIdUploaded(Context activity, long user_id, boolean isUploaded) {
		SharedPreferences 	sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedSettings.edit();
		String uploadKey = uploadedKey(user_id);
		editor.putBoolean(uploadKey, isUploaded);
		String oldKey = oldIdKey(user_id);
		editor.remove(oldKey);
		editor.commit();
   	}

	/**
	 * One-time migration of the stored background index to a new numbering, guarded by
	 * PREF_BG_CONVERTED. For example, stored 3 or 4 becomes 2, stored 9 becomes 8, and 0 or any
	 * unlisted value becomes 0.
	 */
	public static void convertBackgroundInt(Activity activity) {
		SharedPreferences 	sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		boolean isConverted = sharedSettings.getBoolean(PREF_BG_CONVERTED, false);
		if(!isConverted) {
			SharedPreferences.Editor editor = sharedSettings.edit();
			int bgIndex = getBackgroundInt(activity);
			int b;

			switch (bgIndex) {
				case 1:
					b = 5;
					break;
				case 2:
					b = 4;
					break;
				case 3:
					b = 2;
					break;
				case 4:
					b = 2;
					break;
				case 5:
					b = 0;
					break;
				case 6:
					b = 5;
					break;
				case 7:
					b = 1;
					break;
				case 8:
					b = 6;
					break;
				case 9:
					b = 8;
					break;
				default:
					b = 0;
					break;
			}
			// saveNewBg writes through its own editor with apply and resets the bgId cache, so the
			// new value is visible to getBackgroundInt before the converted flag is committed
			// here.
			saveNewBg(activity, b);
			editor.putBoolean(PREF_BG_CONVERTED, true);
			editor.commit();
		}
	}

	/**
	 * Treats the registration as stale when no version code was stored (0) or it differs from the
	 * running app's. For example, stored 41 with current 42 returns true, as does stored 0.
	 */
	public static boolean haveOldRegId(Context activity, long user_id) {
		int currentId = getVersionCode(activity);
		int storedId = getStoredVersionCode(activity, user_id);

		if(storedId == 0 || currentId != storedId) {
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Registration is needed when there is no ID at all for the user or the stored ID predates the
	 * current app version.
	 */
	public static boolean shouldCallRegister(Context activity, long user_id) {
		if(getRegId(activity, user_id) == null || haveOldRegId(activity, user_id)){
			return true;
		}

		return false;
	}

	public static boolean isUsingSound(Context activity){

		boolean usingSound = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE).
		  getBoolean(PREF_KEY_SOUND, true);
		return usingSound;
	}

	/**
	 * Reports notifications as off when the user turned them off, or when this is not the premium
	 * app and checkVersion finds the premium app installed. The stored flag itself is left
	 * unchanged.
	 */
	public static boolean isUsingNotification(Context activity){
		boolean usingNotification = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE).
		  getBoolean(PREF_KEY_NOTIFICATION, true);
		boolean hasBoth = !isPremiumApp(activity) && checkVersion(activity);
		if(!usingNotification || hasBoth) return false;
		return true;
	}

	public static boolean isUsingNotificationSound(Context activity){
		boolean usingNotificationSound = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE).
		  getBoolean(PREF_KEY_NOTIFICATION_SOUND, true);
		return usingNotificationSound;
	}

	public static boolean isUsingNotificationVibrate(Context activity){
		boolean usingNotificationVibrate = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE).
		  getBoolean(PREF_KEY_NOTIFICATION_VIBRATE, false);
		return usingNotificationVibrate;
	}

	/**
	 * An upload is pending only when an ID exists and has not been marked uploaded.
	 */
	public static boolean shouldUpdateToGameServer(Context activity, long user_id) {
		return (!isRegIdUploaded(activity, user_id) && getRegId(activity, user_id) != null);
	}

	/**
	 * The request runs asynchronously. The uploaded flag is set only in the success callback, so
	 * after a failure shouldUpdateToGameServer stays true and the next call retries.
	 */
	public static void handleRegId(Context context, long user_id) {
		if(shouldUpdateToGameServer(context, user_id)) {
			String newRegId = getRegId(context, user_id);
			QkApiWrapper.getInstance(context).updateRegistrationId(newRegId)
			  .enqueue(new QkErrorAgnosticCallback(context) {
				@Override
				protected void onApiSuccess(JSONObject responseBody) {
					QkSettingsHelper.setIsRegIdUploaded(context, user_id, true);
				}
			});
		}
	}

	/**
	 * Returns 0 when package info cannot be found; callers such as setRegId and haveOldRegId treat
	 * 0 as unknown.
	 */
	public static int getVersionCode(Context activity){
		PackageInfo pInfo;
		int version = 0;
		try {
			pInfo = PackageVerifier.fetchPackageInfo(activity.getPackageManager(), activity.getPackageName(), 0);
			version = pInfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public static long getCurrentUserId(Context context) {
		SharedPreferences 	sharedSettings = context.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		return sharedSettings.getLong(KEY_CURRENT_USER, 0);
	}

	/**
	 * A stored ID of 0, which is also the default when none is stored, counts as having no current
	 * user.
	 */
	public static boolean hasCurrentUser(Context context) {
		SharedPreferences 	sharedSettings = context.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		return sharedSettings.getLong(KEY_CURRENT_USER, 0) != 0;
	}

	public static void setCurrentUserId(Context context, User user) {
		SharedPreferences 	sharedSettings = context.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		long user_id =  user.getId();
		SharedPreferences.Editor editor = sharedSettings.edit();
		editor.putLong(KEY_CURRENT_USER, user_id);
		editor.apply();
	}

	/**
	 * The default of false matches isUsingNotificationVibrate, so the first toggle on a fresh
	 * install turns vibration on.
	 */
	public static void toggleNotificationVibrate(Context activity){
		SharedPreferences 	sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		boolean usingNotificationVibrate = sharedSettings.getBoolean(PREF_KEY_NOTIFICATION_VIBRATE, false);
		SharedPreferences.Editor editor = sharedSettings.edit();
		editor.putBoolean(PREF_KEY_NOTIFICATION_VIBRATE, !usingNotificationVibrate);
		editor.apply();
	}

	public static void saveNewBg(Activity activity, int b){
		SharedPreferences 	sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedSettings.edit();
		editor.putInt(PREF_KEY_BG, b);
		editor.apply();
		bgId = -1;
	}
	/**
	 * Reads the stored background index once and serves it from the static cache until saveNewBg
	 * invalidates it. A missing value reads as 0.
	 */
	public static int getBackgroundInt(@NonNull Context context) {
		if (bgId == -1) {
			SharedPreferences sharedSettings = context.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
			bgId = sharedSettings.getInt(PREF_KEY_BG, 0);
		}
		return bgId;
	}

	/**
	 * Reads preferences directly, bypassing the bgId cache, and loads the drawable resource named
	 * "bg_" plus the index, for example "bg_5" for index 5. getIdentifier returns 0 when no such
	 * drawable exists.
	 */
	public static void setBackgroundDrawable(Activity activity){
		SharedPreferences 	sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		int bgId = sharedSettings.getInt(PREF_KEY_BG, 0);
		String bgDrawableName = "bg_" + bgId;
		int resID = activity.getResources().getIdentifier(bgDrawableName,
		  "drawable", activity.getPackageName());

		activity.getWindow().setBackgroundDrawableResource(resID);
	}

	/**
	 * Default true matches isUsingNotificationSound, so the first toggle turns notification sound
	 * off.
	 */
	public static void toggleNotificationSound(Context activity){
		SharedPreferences 	sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		boolean usingNotificationSound = sharedSettings.getBoolean(PREF_KEY_NOTIFICATION_SOUND, true);
		SharedPreferences.Editor editor =sharedSettings.edit();
		editor.putBoolean(PREF_KEY_NOTIFICATION_SOUND, !usingNotificationSound);
		editor.apply();
	}

	/**
	 * Flips only the stored flag; isUsingNotification may still report false afterwards because of
	 * the premium-app check.
	 */
	public static void toggleNotification(Context activity){
		SharedPreferences 	sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		boolean usingNotification = sharedSettings.getBoolean(PREF_KEY_NOTIFICATION, true);
		SharedPreferences.Editor editor =sharedSettings.edit();
		editor.putBoolean(PREF_KEY_NOTIFICATION, !usingNotification);
		editor.apply();
	}

	/**
	 * Returns null if there is no selection
	 */
	@Nullable
	public static QkLanguage getSelectedLanguageNullIfNone(Context activity){
		SharedPreferences 	sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		String localeString = sharedSettings.getString(KEY_LOCALE_STRING, null);
		return QkLanguage.deserializeNullIfNull(activity, localeString);
	}
	
	@NonNull
	public static QkLanguage getSelectedLanguage(Context activity){
		SharedPreferences 	sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		String localeString = sharedSettings.getString(KEY_LOCALE_STRING, null);
		return QkLanguage.deserialize(activity, localeString);
	}
	
	/**
	 * A null language is ignored. The choice is committed synchronously before the locale is
	 * applied, so later reads see the same language.
	 */
	public static void setSelectedLanguage(Activity activity, QkLanguage language){
		if(language != null)
		{
			SharedPreferences 	sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedSettings.edit();
			editor.putString(KEY_LOCALE_STRING, QkLanguage.serialize(language));
			editor.commit();
			QkLanguageHelper.setLocale(activity, language.getLangCode(), language.getCountryCode());
		}
	}
	
	public static void toggleSound(Activity activity){
		SharedPreferences 	sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		boolean usingSound = sharedSettings.getBoolean(PREF_KEY_SOUND, true);
		SharedPreferences.Editor editor =sharedSettings.edit();
		editor.putBoolean(PREF_KEY_SOUND, !usingSound);
		editor.commit();
	}

	/**
	 * Premium features come from the premium package, either user flag, the product's own premium
	 * check, or product 2. shouldShowAds uses a narrower set, so a user can have premium features
	 * and still see ads.
	 */
	public static boolean hasPremiumFeatures(Context context, User user){
		boolean gpu = isPremiumApp(context);
		return gpu || user.isFulmium() || user.isFeo() || ProductHelper.isFulmium(context)
		  || ProductHelper.getProduct(context) == 2;
	}

	public static boolean shouldShowAds(Context context, User user){
		boolean gpu = isPremiumApp(context);
		boolean hide = gpu || user.isFeo() || ProductHelper.getProduct(context) == 2;
		return !hide;
	}

	/**
	 * Falls back to the app_name string resource if the package lookup fails.
	 */
	public static String getApplicationName(Context context){
		String applicationName = context.getString(R.string.app_name);
		String packageName = context.getPackageName();
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			applicationName = (String) pm.getApplicationLabel(ai);
		} catch (PackageManager.NameNotFoundException ignored) {}
		return applicationName;
	}

	// True when the package name ends with "premium"
	public static boolean isPremiumApp(Context context){
		// The suffix must be strictly shorter than the package name, so a package name exactly
		// equal to the suffix yields false.
		boolean gpu = false;
		String pk = context.getPackageName().toLowerCase();
		String mre = new StringBuffer("muimerp").reverse().toString();
		int mreLen = mre.length();
		int pkLen = pk.length();
		if(pkLen > mreLen) {
			String compareStr = pk.substring(pkLen - mreLen, pkLen);
			gpu = compareStr.equals(mre);
		}
		return gpu;
	}

	/**
	 * Strips both suffixes wherever they occur, so the lite, premium and plain builds map to one
	 * base name and share one provider authority in getUri.
	 */
	public static String getPackageBasename(Context context){
		return context.getPackageName().replace(".premium", "").replace(".lite", "");
	}

	public static Uri getUri(Context context, String subUri){
		String baseName = getPackageBasename(context);
		String urlString = "content://" + baseName + ".provider/" + subUri;
		return Uri.parse(urlString);
	}

	public static Uri getCurrentUserUri(Context context){
		return getUri(context, "current_user");
	}

	public static Uri getCookieUri(Context context){
		return getUri(context, "cookies");
	}

	/**
	 * Queries the sibling app's provider and returns the "id" column of the first row, or 0 when
	 * there is no cursor, no row, or any exception.
	 */
	public static long getUserIdFromLiteApp(Context context){
		long id = 0;
		try {
			Uri uri = getCurrentUserUri(context);
			Cursor c = context.getContentResolver().query(uri, null, null, null, null);
			if(c != null) {
				if(c.moveToFirst()) {
					id = c.getLong(c.getColumnIndex("id"));
				}
				c.close();
			}
		} catch (Exception e) {
			Log.d("sdfkjklsfj", e.getMessage());
		}
		return id;
	}

	/**
	 * Same query as getUserIdFromLiteApp but reads the "locale" column; returns null when nothing
	 * can be read, with errors discarded.
	 */
	public static String getUserLocaleFromLiteApp(Context context){
		String locale = null;
		try {
			Uri uri = getCurrentUserUri(context);
			Cursor c = context.getContentResolver().query(uri, null, null, null, null);
			if(c != null) {
				if(c.moveToFirst()) {
					locale = c.getString(c.getColumnIndex("locale"));
				}
				c.close();
			}
		} catch (Exception ignored) {}
		return locale;
	}

	// True when this is not the premium app and the premium app is installed
	public static boolean checkVersion(Context context){
		// Returns false when this app is itself the premium package, since its lowercased package
		// name then equals the premium name.
		boolean installed = false;
		String pName = QkLanguageHelper.getPremiumAppName(context);
		String pk = context.getPackageName().toLowerCase();
		if(!pk.equals(pName)) {
			PackageManager packageManager = context.getPackageManager();
			try {
				PackageInfo info = PackageVerifier.fetchPackageInfo(packageManager, pName, 0);
				installed = info != null;
			} catch (PackageManager.NameNotFoundException ignored) {}
		}
		return installed;
	}

	/**
	 * Checks each signing certificate's subject against the standard Android debug subject name
	 * and stops at the first match; any lookup or certificate parsing error yields false.
	 */
	public static boolean isDebuggable(Context ctx){
		X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
		boolean debuggable = false;
		try {
			PackageInfo pinfo = PackageVerifier.fetchPackageInfo(ctx.getPackageManager(), ctx.getPackageName(),
			  PackageManager.GET_SIGNATURES);
			Signature[] signatures = pinfo.signatures;
			for (int i = 0; i < signatures.length; i++) {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
				X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
				debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
				if(debuggable) {
					break;
				}
			}
		} catch (PackageManager.NameNotFoundException | CertificateException ignored) {}
		return debuggable;
	}

	/**
	 * Any failure, including a missing launch intent when the premium app is not installed, is
	 * swallowed, so the call simply does nothing.
	 */
	public static void startApp(Context context){
		String packageName = QkLanguageHelper.getPremiumAppName(context);
		PackageManager pm = context.getPackageManager();
		try {
			Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
			context.startActivity(launchIntent);
		} catch (Exception ignored) {}
	}

	// Two letters following the 23-character package prefix, "sv" if absent
	private static String getCoutryAbbreviation(Context context){
		String pk = context.getPackageName().toLowerCase();
		int pkLen = pk.length();
		String compareStr = "sv";
		if(pkLen > 23) {
			compareStr = pk.substring(23, 25);
		}
		return compareStr;
	}

	/**
	 * Maps the two-letter code to a rate: "no" gives 0.5, "de" 0.05, "us", "uk" and "es" give 1.0,
	 * and "sv" or any other code gives 0.
	 */
	public static double crittercismFreq(Context context){
		String compareStr = getCoutryAbbreviation(context);
		double freq = 0;
		if(!compareStr.equals("sv")) {
			if(compareStr.equals("no")) {
				freq = 0.5;
			}
			else if(compareStr.equals("de")) {
				freq = 0.05f;
			}
			else if(compareStr.equals("us")) {
				freq = 1.0;
			}
			else if(compareStr.equals("uk")) {
				freq = 1.0;
			}
			else if(compareStr.equals("es")) {
				freq = 1.0;
			}
		}
		return freq;
	}

	public static boolean shouldCalculateUnreadMessageCheck(Context c){
		return true;
	}

	/**
	 * Per-mode counter key: mode 1 becomes "PREF_KEY_GAME_MODE_1".
	 */
	public static String gameModeKey(int gameMode){
		return PREF_KEY_GAME_MODE + "_" + gameMode;
	}

	public static int getGameModesStarted(Context context, int gameMode){
		String key = gameModeKey(gameMode);
		SharedPreferences sharedSettings = context.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		return sharedSettings.getInt(key, 0);
	}

	/**
	 * Read-modify-write with apply; two callers racing on the same mode can both read the same
	 * value and store the same result.
	 */
	public static void incGameModesStarted(Context context, int gameMode){
		String key = gameModeKey(gameMode);
		SharedPreferences sharedSettings = context.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		int v = sharedSettings.getInt(key, 0);
		v++;
		SharedPreferences.Editor editor = sharedSettings.edit();
		editor.putInt(key, v);
		editor.apply();
	}

	public static boolean getLifelinesEnabled(Context context){
		SharedPreferences sharedSettings = context.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		return sharedSettings.getBoolean(PREF_KEY_LIFELINES_ENABLED, false);
	}

	/**
	 * Writes only on an actual change. Switching from off to on also resets the mode-0 start
	 * counter, so the new-mode notice counts only games begun after lifelines were enabled.
	 */
	public static void setLifelinesEnabled(Context context, boolean newValue){
		SharedPreferences sharedSettings = context.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		boolean previousValue = getLifelinesEnabled(context);
		if(previousValue != newValue) {
			SharedPreferences.Editor editor = sharedSettings.edit();
			editor.putBoolean(PREF_KEY_LIFELINES_ENABLED, newValue);
			if(!previousValue && newValue) {
				editor.putInt(gameModeKey(0), 0);
			}
			editor.apply();
		}
	}

	/**
	 * True when lifelines are on, more than three mode-0 games have started and no mode-1 game
	 * has. For example counts 4 and 0 give true; 3 and 0, or 4 and 1, give false.
	 */
	public static boolean shouldShowNewGameModeNotfication(Context c){
		return getLifelinesEnabled(c) && getGameModesStarted(c, 0) > 3 && getGameModesStarted(c, 1) == 0;
	}

	public static boolean getCqmEnabled(Context context){
		SharedPreferences sharedSettings = context.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		return sharedSettings.getBoolean(PREF_KEY_CQM_ENABLED, false);
	}

	public static void setCqmEnabled(Context context, boolean newValue){
		SharedPreferences sharedSettings = context.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		if(getCqmEnabled(context) != newValue) {
			sharedSettings.edit().putBoolean(PREF_KEY_CQM_ENABLED, newValue).apply();
		}
	}

	/**
	 * All four conditions must hold: the mode enabled locally, not yet seen, the fixed expiry not
	 * passed, and not the enterprise product.
	 */
	public static boolean shouldShowNewCqmNotification(Context c){
		return getCqmEnabled(c) && !hasSeenCqm(c) && !hasCqmExpired() && ProductHelper.getProduct(c) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE;
	}

	public static boolean hasSeenCqm(Context c){
		return c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE).getBoolean(PREF_KEY_CQM_SEEN, false);
	}

	public static void setHasSeenCqm(Context c){
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		sharedSettings.edit().putBoolean(PREF_KEY_CQM_SEEN, true).apply();
	}

	public static boolean hasSeenMonthlyQuizStats(Context c){
		return c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE).getBoolean(PREF_KEY_MONTHLY_QUIZ_STATS, false);
	}

	public static void setHasSeenMonthlyQuizStats(Context c){
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		sharedSettings.edit().putBoolean(PREF_KEY_MONTHLY_QUIZ_STATS, true).apply();
	}

	/**
	 * Per-quiz keys append the quiz ID to the stats key, so quiz 7 uses
	 * "PREF_KEY_MONTHLY_QUIZ_STATS7"; the bare key used by hasSeenMonthlyQuizStats stays separate.
	 */
	public static boolean hasSeenMonthlyQuiz(Context c, long quizId){
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		return sharedSettings.getBoolean(PREF_KEY_MONTHLY_QUIZ_STATS + quizId, false);
	}

	public static void setHasSeenMonthlyQuiz(Context c, long quizId){
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		sharedSettings.edit().putBoolean(PREF_KEY_MONTHLY_QUIZ_STATS + quizId, true).apply();
	}

	/**
	 * Uses the shorter monthly-quiz prefix plus the ID, for example "PREF_KEY_MONTHLY_QUIZ7",
	 * which cannot collide with the stats keys because those continue with "_STATS".
	 */
	public static boolean hasSeenMonthlyQuizFinished(Context c, long quizId){
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		return sharedSettings.getBoolean(PREF_KEY_MONTHLY_QUIZ + quizId, false);
	}

	public static void setHasSeenMonthlyQuizFinished(Context c, long quizId){
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		sharedSettings.edit().putBoolean(PREF_KEY_MONTHLY_QUIZ + quizId, true).apply();
	}

	public static boolean shouldShowNewWiqNotification(Context c){
		return getWiqEnabled(c) && !hasSeenWiq(c);
	}

	/**
	 * Reads the saved server settings from the database on every call; with no stored settings it
	 * returns false.
	 */
	public static boolean getWiqEnabled(Context c){
		QkSettingsHelper settingsHelper = new DatabaseHandler(c).getSettings();
		return settingsHelper != null && settingsHelper.isWiqEnabled();
	}

	public static boolean hasSeenWiq(Context c){
		return c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE).getBoolean(PREF_KEY_WIQ_SEEN, false);
	}

	public static void setHasSeenWiq(Context c){
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		sharedSettings.edit().putBoolean(PREF_KEY_WIQ_SEEN, true).apply();
	}

	/**
	 * Compares the current time against a fixed calendar date built in the code; the result is
	 * true once that date has passed.
	 */
	public static boolean hasCqmExpired(){
		Calendar now = new GregorianCalendar();
		Calendar expire = new GregorianCalendar(2016, Calendar.MARCH, 1);
		return now.getTimeInMillis() - expire.getTimeInMillis() > 0;
	}

	public static boolean isOnlyUsingLifelineMode(Activity a){
		return ProductHelper.getProduct(a) == ProductHelper.PRODUCT_PIXDUEL;
	}

	public static void setIsGuestUser(Context c, boolean value){
		c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE).edit()
		  .putBoolean(PREF_KEY_IS_GUEST_USER, value).apply();
	}

	public static boolean isGuestUser(Context c){
		return c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE).getBoolean(PREF_KEY_IS_GUEST_USER, false);
	}

	/**
	 * A null user is stored as -1, the same value getRecentlyChallengedUser returns when nothing
	 * was stored.
	 */
	public static void setRecentlyChallengedUser(Context c, User user){
		long userId = user == null ? -1 : user.getId();
		c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE).edit()
		  .putLong(PREF_KEY_CHALLENGED_USER, userId).apply();
	}

	public static long getRecentlyChallengedUser(Context c){
		return c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE).getLong(PREF_KEY_CHALLENGED_USER, -1);
	}

	/**
	 * Clamps the index into 0..2, so -3 stores 0 and 5 stores 2.
	 */
	public static void setFontSize(Context c, int sizeIndex){
		int clamped = Math.min(Math.max(sizeIndex, 0), 2);
		c.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE).edit()
		  .putInt(PREF_KEY_FONT_SIZE, clamped).apply();
	}

	/**
	 * Returns -1 when no size was ever chosen, which is outside the range setFontSize can store.
	 */
	public static int getFontSize(Context c){
		return c.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE).getInt(PREF_KEY_FONT_SIZE, -1);
	}

	public long getCurrentUserID() {
		return currentUserID;
	}

	public void setCurrentUserID(long currentUserID) {
		this.currentUserID = currentUserID;
	}

	public boolean isFbAnalyticsEnabled() {
		return isFbAnalyticsEnabled;
	}

	public boolean isCqmEnabled() {
		return isCqmEnabled;
	}

	public boolean isUsingLifeLineMode() {
		return isUsingLifeLineMode;
	}

	public String getAction() {
		return action;
	}

	public String getCornerImageURL() {
		return cornerImageURL;
	}

	public void setCornerImageURL(String cornerImageURL) {
		this.cornerImageURL = cornerImageURL;
	}

	public String getCornerURL() {
		return cornerURL;
	}

	public void setCornerURL(String cornerURL) {
		this.cornerURL = cornerURL;
	}

	/**
	 * Starts from the upgrade_price resource and replaces it with a non-empty UPGRADE_PRICE from
	 * the override JSON. The parsed object is cached in overrideJson; if parsing fails it stays
	 * null and parsing is tried again on the next call.
	 */
	public String getPrice(Context c){
		String price = c.getString(R.string.upgrade_price);

		if(override == null){
			Log.d("yo", "override json is null!");
		}
		else{
			if(overrideJson == null) {
				try {
					overrideJson = new JSONObject(override);
				} catch (JSONException ignored) {}
				Log.d("yo", "Using override json from server="+override);
			}

			if(overrideJson != null){
				String overridePrice = QkJson.getString(overrideJson, "UPGRADE_PRICE");
				if(overridePrice != null && !overridePrice.isEmpty())
				{
					price = overridePrice;
					Log.d("yo", "Using override price!");
				}
			}
		}

		return price;
	}

	/**
	 * Both JSON strings must be non-null and non-empty, although their content is not parsed here.
	 */
	public boolean hasLifelineAndCoinsData(){
		return lifelines != null && coinBundles != null && !lifelines.isEmpty() && !coinBundles.isEmpty();
	}

	/**
	 * Per-instance caches filled by getCoinBundleDetails and getLifelineDetails, so each SKU or
	 * lifeline type is wrapped once per settings instance.
	 */
	private HashMap<String,QkCoinsData> qkCoinsInventory = new HashMap<>();

	private HashMap<Integer,QkLifelineViewData> qkLifelineInventory = new HashMap<>();

	/**
	 * Parsed forms of the override, coin bundle and lifeline strings, each built lazily on first
	 * lookup and null until then.
	 */
	private JSONObject overrideJson;

	private JSONObject coinBundlesJson;

	private JSONObject lifelinesJson;

	public long getStartingCoins() {
		return startingCoins;
	}

	/**
	 * Looks up the lifeline's entry under its type as a decimal string, so type 2 reads key "2". A
	 * missing entry still yields a cached object with null data. If the JSON cannot be parsed,
	 * null is returned and nothing is cached, so the next call tries again.
	 */
	public QkLifelineViewData getLifelineDetails(int lifelineType){
		QkLifelineViewData lifelineViewData;
		if(qkLifelineInventory.containsKey(lifelineType)){
			lifelineViewData = qkLifelineInventory.get(lifelineType);
		}
		else if(lifelines == null){
			Log.d("yo", "lifelines json is null!");
			lifelineViewData=null;
		}
		else {
			if (lifelinesJson == null) {
				try {
					lifelinesJson = new JSONObject(lifelines);
				} catch (JSONException e) {
					return null;
				}
				Log.d("yo", "Using lifeline json from server=" + lifelines);
			}
			lifelineViewData = new QkLifelineViewData();
			lifelineViewData.setType(lifelineType);
			lifelineViewData.setData(lifelinesJson.optJSONObject(lifelineType+""));
			qkLifelineInventory.put(lifelineType, lifelineViewData);
		}

		return lifelineViewData;
	}

	/**
	 * Same lazy parse-and-cache scheme as getLifelineDetails, keyed directly by SKU; an unknown
	 * SKU gives a cached QkCoinsData with null data.
	 */
	public QkCoinsData getCoinBundleDetails(String sku){
		QkCoinsData coinsData;
		if(qkCoinsInventory.containsKey(sku)){
			coinsData = qkCoinsInventory.get(sku);
		}
		else if(coinBundles == null){
			Log.d("yo", "Coins bundle json is null!");
			coinsData=null;
		}
		else {
			if(coinBundlesJson == null) {
				try {
					coinBundlesJson = new JSONObject(coinBundles);
				} catch (JSONException e) {
					return null;
				}
				Log.d("yo", "Using coins bundle json from server=" + coinBundles);
			}

			coinsData = new QkCoinsData(sku);
			coinsData.setData(coinBundlesJson.optJSONObject(sku));

			qkCoinsInventory.put(sku, coinsData);
		}
		return coinsData;
	}

	public int getAutoFullRefreshFreq() {
		return autoFullRefreshFreq;
	}

	public int getImageQuestionRetries() {
		return imageQuestionRetries;
	}

	public double getFeoSeconds() {
		return feoSeconds;
	}

	public int getMaxFreeGames() {
		return maxFreeGames;
	}

	public int getGiveUpPointLoss() {
		return giveUpPointLoss;
	}

	public double getPremiumPopupFrequency() {
		return premiumPopupFrequency;
	}

	public double getSplashFrequency() {
		return splashFrequency;
	}

	public String getAdProvider() {
		return adProvider;
	}

	public int getRefreshFrequency() {
		return refreshFrequency;
	}

	public void setRefreshFrequency(int refreshFrequency) {
		this.refreshFrequency = refreshFrequency;
	}

	public double getLifelineAdFrequency(){
		return lifelineAdFrequency;
	}

	public String getOverride() {
		return override;
	}

	public String getLifelines() {
		return lifelines;
	}

	public String getCoinBundles() {
		return coinBundles;
	}

	public long getFreeCoinGenerationTime() {
		return freeCoinGenerationTime;
	}

	public long getFreeCoinGenerationAmount() {
		return freeCoinGenerationAmount;
	}

	@Override
	public long getId() {
		return SETTINGS_ID;
	}

	/**
	 * Scans every entry in the cookie store and decodes the ones whose key contains "|auth"; if
	 * several match, the one visited last is returned, and null if none match.
	 */
	public static HttpCookie getAuthCookie(@NonNull Context context){
		SharedPreferences prefs = context.getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
		Map<String,?> keys = prefs.getAll();
		HttpCookie ret = null;

		for(Map.Entry<String,?> entry : keys.entrySet()){
			if (entry.getKey().contains("|auth")) {
				ret = new SerializableHttpCookie(false).decode((String)entry.getValue());
			}
		}
		return ret;
	}

	/**
	 * Fails loudly with IllegalAccessError outside the enterprise product, whereas the setter
	 * below silently returns instead.
	 */
	public static boolean hasColorSchemeBeenManuallySet(@NonNull Context context) {
		int product = ProductHelper.getProduct(context);
		if(product != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			throw new IllegalAccessError("Something is weird because " +
			  "QkSettingsHelper#hasColorSchemeBeenManuallySet is being called in a non-enterprise build");
		}

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE_NAME_ENTERPRISE,
		  Context.MODE_PRIVATE);
		return  prefs.getBoolean(ENTERPRISE_PREF_KEY_COLOR_SCHEME_MANUALLY_SET, false);
	}

	public static void setColorSchemeManuallyHasBeenSet(@NonNull Context context, boolean hasBeenManuallySet) {
		int product = ProductHelper.getProduct(context);
		if(product != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE_NAME_ENTERPRISE, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(ENTERPRISE_PREF_KEY_COLOR_SCHEME_MANUALLY_SET, hasBeenManuallySet).apply();
	}

	public boolean isReviewPopupEnabled() { return isReviewPopupEnabled; }

	/**
	 * Requires both the server flag and an Android version of at least Honeycomb.
	 */
	public boolean isWiqEnabled() {
		return isWiqEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public boolean isPromoCodeEnabled() { return isPromoCodeEnabled; }

	/**
	 * Toggles only when the requested state differs from what isUsingNotification reports, and
	 * that includes the premium-app check as well as the stored flag.
	 */
	public static void setNotification(@NonNull Context context, boolean enabled) {
		if ((!enabled && isUsingNotification(context)) || (enabled && !isUsingNotification(context))) {
			toggleNotification(context);
		}
	}

	/**
	 * Any successful lookup counts as installed; only NameNotFoundException yields false.
	 */
	public static boolean isPackageInstalled(@NonNull Context context, @NonNull String packageName) {
		PackageManager packageManager = context.getPackageManager();
		boolean installed;
		try {
			PackageVerifier.fetchPackageInfo(packageManager, packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Treats the parent of the cache directory as the app's data directory and recursively deletes
	 * everything there except "lib" and "databases". The result is false if the directory is
	 * missing or any deletion reports failure.
	 */
	public static boolean clearAppDataExceptDatabase(@NonNull Context context) {
		boolean success = true;
		final File cacheDirectory = context.getCacheDir();
		final File applicationDirectory = new File(cacheDirectory.getParent());
		if (applicationDirectory.exists()) {
			for (String fileName: applicationDirectory.list()) {
				if (!fileName.equals("lib") && !fileName.equals("databases")) {
					success &= deleteFile(new File(applicationDirectory, fileName));
				}
			}
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * Deletes children depth-first before the entry itself, because a directory can only be
	 * deleted once it is empty; the returned value is the result of deleting this entry.
	 */
	private static boolean deleteFile(@NonNull final File file) {
		boolean deletedAll = true;
		if (file.isDirectory()) {
			for (String child : file.list()) {
				deletedAll &= deleteFile(new File(file, child));
			}
		}
		return file.delete();
	}

}
