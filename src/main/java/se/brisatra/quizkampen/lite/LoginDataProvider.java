/*
 * Serves login data through content URIs: a current-user row kept in a local SQLite database, and
 * the auth cookie read from app settings. onCreate builds the URIs and the UriMatcher from the
 * package basename into static fields and opens the database, so the other methods depend on it
 * having run. insert, update and delete dispatch through the matcher. query instead inspects the
 * URI text, reading the user row from SQLite and building the cookie row from settings.
 */
package se.brisatra.quizkampen.lite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpCookie;
import java.util.Locale;

import se.brisatra.quizkampen.connection.cookie.SerializableHttpCookie;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

public class LoginDataProvider extends ContentProvider {

	private final static String TAG = "CookiesProvider";

	// Constants
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_COOKIE = "cookie";
	public static final String KEY_LOCALE = "locale";

	public final static String CURRENT_USER_STRING = "CURRENT_USER";

	// User
	private static final String USER_TABLE = "users";
	private static final String COOKIES_TABLE = "cookies";

	public static final String DATABASE_NAME = "cookies.db";
	private static final int DATABASE_VERSION = 2;

	private static String packageName;
	// Create the constants used to differentiate between the different URI
	// requests.
	private static final int COOKIES = 1;
	private static final int COOKIE_NAME = 2;
	private static final int CURRENT_USER = 3;
	private static UriMatcher uriMatcher;

	// Content URI
	private static Uri CONTENT_URI;
	private static Uri CURR_USER;

	private SQLiteDatabase cookiesDB;

	private static class CookiesDatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Cookies are keyed by name, so inserting a name that already exists fails the primary-key
		 * constraint.
		 */
		private static final String DATABASE_CREATE = "create table " +
				COOKIES_TABLE + " (" + KEY_NAME + " TEXT primary key, " + KEY_COOKIE + " TEXT);";

		/**
		 * name is the user table's primary key. insert always writes the name CURRENT_USER, so
		 * replace keeps at most one such row.
		 */
		private static final String DATABASE_CREATE2 = "create table " + USER_TABLE
				+ " (" + KEY_NAME + " primary key" + ", " + KEY_ID
				+ " INTEGER, " + KEY_LOCALE + " TEXT" + ");";

		public CookiesDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
									 int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
			db.execSQL(DATABASE_CREATE2);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			if (oldVersion < 1) {
				// Old to 1
				db.execSQL("DROP TABLE IF EXISTS " + COOKIES_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + USER_TABLE);
				onCreate(db);
			}

			// A version-1 database gains the locale column here. New databases get it from
			// DATABASE_CREATE2.
			if (oldVersion < 2) {
				// 1 to 2
				addLocaleColumn(db);
			}
		}

		public void addLocaleColumn(SQLiteDatabase db) {
			String ALTER_TBL = "ALTER TABLE " + USER_TABLE + " ADD COLUMN " + KEY_LOCALE + " TEXT";
			db.execSQL(ALTER_TBL);
		}
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();

		packageName = QkSettingsHelper.getPackageBasename(context);

		CONTENT_URI = Uri.parse("content://" + packageName + ".provider/cookies");
		CURR_USER = Uri.parse("content://" + packageName + ".provider/current_user");

		// Create the UriMatcher and use it to match against incoming URI
		// requests.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(packageName + ".provider", "cookies", COOKIES);
		uriMatcher.addURI(packageName + ".provider", "cookies/*", COOKIE_NAME);
		uriMatcher.addURI(packageName + ".provider", "current_user", CURRENT_USER);
		CookiesDatabaseHelper dbHelper = new CookiesDatabaseHelper(context,
				DATABASE_NAME, null, DATABASE_VERSION);
		// Opening the writable database is what runs the helper's onCreate or onUpgrade, during
		// provider start-up.
		cookiesDB = dbHelper.getWritableDatabase();
		return cookiesDB != null;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		// Gives the directory type for the cookies collection and the item type for a named cookie
		// or the current user. Any other URI throws.
		switch (uriMatcher.match(uri)) {
			case COOKIES:
				type = "vnd.android.cursor.dir/vnd." + packageName + ".provider";
				break;
			case COOKIE_NAME:
				type = "vnd.android.cursor.item/vnd." + packageName + ".provider";
				break;
			case CURRENT_USER:
				type = "vnd.android.cursor.item/vnd." + packageName + ".provider";
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI : " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowID = 0;

		switch (uriMatcher.match(uri)) {
			case CURRENT_USER:
				// Overwrites the caller's values with the fixed name. replace deletes any existing
				// row with that name before inserting, so repeated logins keep one current-user
				// row.
				values.put(KEY_NAME, CURRENT_USER_STRING);
				rowID = cookiesDB.replace(USER_TABLE, "quake", values);
				break;
			case COOKIES:
				rowID = cookiesDB.insert(COOKIES_TABLE, "quake", values);
				break;
		}
		// If record is added successfully
		if (rowID > 0) {
			Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		throw new SQLException("Failed to insert row into" + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int count = 0;

		switch (uriMatcher.match(uri)) {
			case COOKIES:
				count = cookiesDB.delete(COOKIES_TABLE, selection,
						selectionArgs);
				break;
			case COOKIE_NAME:
				// For .../cookies/session the segment is "session", and sqlEscapeString quotes it
				// to name='session'. Any caller selection is ANDed in parentheses, so its own ORs
				// cannot widen the match.
				String segment = uri.getPathSegments().get(1);

				String uidQuery = KEY_NAME + "=" + DatabaseUtils.sqlEscapeString(segment)
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
						+ ')' : "");

				count = cookiesDB.delete(COOKIES_TABLE, uidQuery, selectionArgs);
				break;
			case CURRENT_USER:
				uidQuery = KEY_NAME + "=\"" + CURRENT_USER_STRING + '"';
				count = cookiesDB.delete(USER_TABLE, uidQuery, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Observers of the requested URI are notified after any matched delete, even when count is
		// 0.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		int count = 0;
		// current_user falls to the IllegalArgumentException, so the user row changes only through
		// insert's replace.
		switch (uriMatcher.match(uri)) {
			case COOKIES:
				count = cookiesDB.update(COOKIES_TABLE, values,
						selection, selectionArgs);
				break;

			case COOKIE_NAME:
				String segment = uri.getPathSegments().get(1);

				String uidQuery = KEY_NAME + "=" + DatabaseUtils.sqlEscapeString(segment)
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
						+ ')' : "");

				count = cookiesDB.update(COOKIES_TABLE, values, uidQuery,
						selectionArgs);

				break;
			default:
				throw new IllegalArgumentException("Unknown" + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		DatabaseHandler db = new DatabaseHandler(getContext());
		// Without stored settings, every query returns null instead of a cursor.
		if (db.getSettings() == null) {
			return null;
		}

		Cursor c;
		String uri_string = uri.toString().toLowerCase(Locale.ENGLISH);
		// Routing uses substrings of the lower-cased URI rather than uriMatcher, and current_user
		// is tested first. Any URI containing "cookies", including .../cookies/anything, gets the
		// same single-row cursor.
		if (uri_string.contains("current_user")) {
			SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();

			sqlBuilder.setTables(USER_TABLE);
			// SQLiteQueryBuilder combines this fixed name filter with any caller selection. A
			// missing sort order defaults to name.
			sqlBuilder.appendWhere(KEY_NAME + "=\"" + CURRENT_USER_STRING + '"');

			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = KEY_NAME;
			}

			c = sqlBuilder.query(cookiesDB, projection, selection,
					selectionArgs, null, null, sortOrder);

			c.setNotificationUri(getContext().getContentResolver(), uri);
		} else if (uri_string.contains("cookies")) {
			// Ignores projection, selection and sort order. The cursor always has the name and
			// cookie columns and one row, built from the auth cookie in settings rather than from
			// the cookies table.
			MatrixCursor cursor = new MatrixCursor(new String[]{KEY_NAME,KEY_COOKIE},
					1);

			HttpCookie authCookie = getAuthCookieFromPrefs();
			String cookieKey = authCookie.getName();
			String encodedCookie = new SerializableHttpCookie(false).encode(authCookie);

			cursor.addRow(new Object[]{cookieKey, encodedCookie});
			cursor.setNotificationUri(getContext().getContentResolver(), uri);

			c = cursor;

		} else {
			throw new IllegalAccessError(String.format(Locale.ENGLISH,
					"Unsupported uri for %s: %s", this.getClass().getName(), uri));
		}

		return c;
	}

	private HttpCookie getAuthCookieFromPrefs() {
		return QkSettingsHelper.getAuthCookie(getContext());
	}
}
