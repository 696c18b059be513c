/*
 * Maps settings objects of type QkSettingsHelper to and from one SQLite table, with the base
 * AbstractTableHelper receiving the table name and calling the overridden hooks.
 * getCreateTableString gives the full schema for a new table. The add* methods bring a table made
 * by an older schema up to date by adding columns. getContentValuesUpdate (reused for inserts)
 * writes an object as column values, and getRowObject rebuilds one from a cursor row. A column key
 * must appear in the create string, a migration, the content values and the row reader together,
 * or reads and writes fall out of step.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import se.brisatra.quizkampen.helpers.QkSettingsHelper;

public class QkSettingsTableHelper extends AbstractTableHelper<QkSettingsHelper> {
	/**
	 * Column names used in SQL; the values, not the constant names, are what is stored in existing
	 * databases, so changing a value makes the old column unreachable by name. The four KEY_CORNER
	 * and KEY_OVERRIDE constants use their own constant names as column names.
	 */
	private static final String TABLE_SETTINGS = "qk_settings";
	private static final String KEY_SPLASH_FREQUENCY = "splash_freq";
	private static final String KEY_AD_PROVIDER = "ad_provider";
	private static final String KEY_PREMIUM_POPUP_FREQUENCY = "ppf";
    private static final String KEY_LIFELINE_AD_FREQUENCY = "lifeline_ad_frequency";
	private static final String KEY_MAX_N_FREE_GAMES = "max_free_games";
	private static final String KEY_GIVE_UP_POINT_LOSS = "give_up_point_loss";
    private static final String KEY_FULL_REFRESH_FREQUENCY = "full_refresh_frequency";
	private static final String KEY_FEO_SECONDS = "feo_seconds";
    private static final String KEY_COIN_BUNDLES = "coin_bundles";
    private static final String KEY_LIFELINES = "lifelines";
	private static final String KEY_CURRENT_USER_ID = "current_user_id";
	private static final String KEY_REFRESH_FREQUENCY = "refresh_frequency";
	private static final String KEY_CORNER_IMAGE_URL = "KEY_CORNER_IMAGE_URL";
	private static final String KEY_CORNER_URL = "KEY_CORNER_URL";
	private static final String KEY_CORNER_ACTION = "KEY_CORNER_ACTION";
	private static final String KEY_OVERRIDE = "KEY_OVERRIDE";
    private static final String KEY_COIN_GENERATION_TIME = "free_coin_generation_time";
    private static final String KEY_COIN_GENERATION_AMOUNT = "n_free_coins_per_generation";
    private static final String KEY_STARTING_COINS = "n_starting_coins";
    private static final String KEY_IMAGE_QUESTION_RETRIES = "n_image_question_retries";
    private static final String KEY_FB_IS_ANALYTICS_ENABLED = "fba_enabled";
    private static final String KEY_IS_USING_LIFELINE_MODE = "is_using_lifeline_mode";
    private static final String KEY_CQM_ENABLED = "cqm_enabled";
    private static final String KEY_REVIEW_POPUP_ENABLED = "review_popup_enabled";
    private static final String KEY_WIQ_ENABLED = "wiq_enabled";
    private static final String KEY_PROMO_CODE_ENABLED = "promo_code_enabled";


	/**
	 * The table name given here is what getTableName returns in every migration below.
	 */
	public QkSettingsTableHelper() {
		super(TABLE_SETTINGS);
	}

	@Override
	protected String getCreateTableString() {
		// A table built from this string already holds every column the add* methods add, so the
		// guarded migrations skip on it and the unguarded ones would throw on it.
		return ""
				+ "CREATE TABLE " + TABLE_SETTINGS + "("
					+ "id INTEGER PRIMARY KEY,"
					+ KEY_SPLASH_FREQUENCY + " REAL,"
					+ KEY_AD_PROVIDER + " TEXT,"
					+ KEY_PREMIUM_POPUP_FREQUENCY + " REAL,"
					+ KEY_LIFELINE_AD_FREQUENCY + " REAL,"
					+ KEY_MAX_N_FREE_GAMES + " INTEGER,"
					+ KEY_GIVE_UP_POINT_LOSS + " INTEGER,"
					+ KEY_FEO_SECONDS + " INTEGER,"
					+ KEY_CURRENT_USER_ID + " INTEGER,"
					+ KEY_REFRESH_FREQUENCY + " INTEGER,"
                    + KEY_FULL_REFRESH_FREQUENCY + " INTEGER,"
					+ " " + KEY_CORNER_IMAGE_URL + " STRING,"
					+ KEY_CORNER_URL + " STRING,"
					+ " " + KEY_CORNER_ACTION + " STRING,"
					+ " " + KEY_OVERRIDE + " STRING,"
                    + " " + KEY_COIN_BUNDLES + " STRING,"
                    + " " + KEY_LIFELINES + " STRING,"
                    + KEY_COIN_GENERATION_TIME + " INTEGER,"
                    + " " + KEY_COIN_GENERATION_AMOUNT + " INTEGER,"
                    + KEY_STARTING_COINS + " INTEGER,"
                    + KEY_IMAGE_QUESTION_RETRIES + " INTEGER,"
                    + KEY_FB_IS_ANALYTICS_ENABLED + " BOOLEAN,"
                    + KEY_CQM_ENABLED + " BOOLEAN,"
                    + KEY_REVIEW_POPUP_ENABLED + " BOOLEAN,"
                    + KEY_IS_USING_LIFELINE_MODE + " BOOLEAN,"
                    + KEY_WIQ_ENABLED + " BOOLEAN,"
                    + KEY_PROMO_CODE_ENABLED + " BOOLEAN"
				+ ")";
	}
	
	/**
	 * Unguarded: ALTER TABLE ADD COLUMN fails in SQLite if the column already exists, so this must
	 * run only on a table that lacks it.
	 */
	public void addFreqColumn(SQLiteDatabase db){
		String ADD_DATE = "ALTER TABLE " + getTableName()
				+ " ADD COLUMN " + KEY_FULL_REFRESH_FREQUENCY
				+ " INTEGER";
		
		db.execSQL(ADD_DATE);
	}
	
	/**
	 * Three separate statements: if the second or third fails, the columns already added stay
	 * unless the caller wraps the calls in a transaction. Like addFreqColumn, none of them checks
	 * whether its column already exists.
	 */
	public void addUrlColumns(SQLiteDatabase db){
		String ADD_IMAGE_URL = "ALTER TABLE " + getTableName()
				+ " ADD COLUMN " + KEY_CORNER_IMAGE_URL
				+ " STRING";
		
		String ADD_URL = "ALTER TABLE " + getTableName()
				+ " ADD COLUMN " + KEY_CORNER_URL
				+ " STRING";
		
		String ADD_ACTION = "ALTER TABLE " + getTableName()
				+ " ADD COLUMN " + KEY_CORNER_ACTION
				+ " STRING";
		
		db.execSQL(ADD_IMAGE_URL);
		db.execSQL(ADD_URL);
		db.execSQL(ADD_ACTION);
	}
	
	public void addOverrideColumn(SQLiteDatabase db){
		String sqlQuery = "ALTER TABLE " + getTableName()
				+ " ADD COLUMN " + KEY_OVERRIDE
				+ " STRING";
		
		// Adds no default, so rows already present get NULL in this column.
		db.execSQL(sqlQuery);
	}

    /**
     * Adds six columns one by one with no existence check, so a rerun fails at the first column
     * and leaves the rest unchanged.
     */
    public void addLifelineCoins(SQLiteDatabase db){
        String sqlQuery = "ALTER TABLE " + getTableName()
                + " ADD COLUMN " + KEY_COIN_BUNDLES
                + " STRING";

        db.execSQL(sqlQuery);

        sqlQuery = "ALTER TABLE " + getTableName()
                + " ADD COLUMN " + KEY_LIFELINES
                + " STRING";

        db.execSQL(sqlQuery);

        sqlQuery = "ALTER TABLE " + getTableName()
                + " ADD COLUMN " + KEY_COIN_GENERATION_AMOUNT
                + " INTEGER";

        db.execSQL(sqlQuery);

        sqlQuery = "ALTER TABLE " + getTableName()
                + " ADD COLUMN " + KEY_COIN_GENERATION_TIME
                + " INTEGER";

        db.execSQL(sqlQuery);

        sqlQuery = "ALTER TABLE " + getTableName()
                + " ADD COLUMN " + KEY_LIFELINE_AD_FREQUENCY
                + " REAL";

        // REAL column to match the float that getRowObject reads with getFloat.
        db.execSQL(sqlQuery);

        sqlQuery = "ALTER TABLE " + getTableName()
                + " ADD COLUMN " + KEY_IS_USING_LIFELINE_MODE
                + " BOOLEAN";

        db.execSQL(sqlQuery);
    }

    /**
     * Guarded migration that is safe to rerun, unlike the ones above.
     */
    public void addStartingCoins(SQLiteDatabase db){
        // LIMIT 0 returns no rows, but the cursor still carries the table's column names, which is
        // all the check needs.
        Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
        // getColumnIndex returns -1 when no column has that name; any other value means the column
        // exists and nothing is changed.
        if (alreadyExistCursor.getColumnIndex(KEY_STARTING_COINS) != -1) {
            alreadyExistCursor.close();
        } else {
            // The cursor is closed on both branches, before any ALTER runs.
            alreadyExistCursor.close();
            String ADD_PREMIUM = "ALTER TABLE " + getTableName()
                    + " ADD COLUMN " + KEY_STARTING_COINS
                    + " INTEGER DEFAULT 0"; //default values are set for existing rows to value: 0

            db.execSQL(ADD_PREMIUM);
        }
    }

    /**
     * Same pattern as addStartingCoins, with the same DEFAULT 0 for existing rows.
     */
    public void addImageQuestionRetries(SQLiteDatabase db){
        Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
        if (alreadyExistCursor.getColumnIndex(KEY_IMAGE_QUESTION_RETRIES) != -1) {
            alreadyExistCursor.close();
        } else {
            alreadyExistCursor.close();
            String ADD = "ALTER TABLE " + getTableName()
                    + " ADD COLUMN " + KEY_IMAGE_QUESTION_RETRIES
                    + " INTEGER DEFAULT 0"; //default values are set for existing rows to value: 0

            db.execSQL(ADD);
        }
    }

    /**
     * Same guard as above, but with no default: existing rows hold NULL, and getRowObject turns
     * that into false because Android's cursor getInt returns 0 for NULL.
     */
    public void addIsFbAnalyticsEnabled(SQLiteDatabase db){
        Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
        if (alreadyExistCursor.getColumnIndex(KEY_FB_IS_ANALYTICS_ENABLED) != -1) {
            alreadyExistCursor.close();
        } else {
            alreadyExistCursor.close();
            String sqlQuery = "ALTER TABLE " + getTableName()
                    + " ADD COLUMN " + KEY_FB_IS_ANALYTICS_ENABLED
                    + " BOOLEAN";

            db.execSQL(sqlQuery);
        }
    }

    /**
     * Same guarded pattern: existing rows get NULL, which reads back as false.
     */
    public void addIsCqmEnabled(SQLiteDatabase db){
        Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
        if (alreadyExistCursor.getColumnIndex(KEY_CQM_ENABLED) != -1) {
            alreadyExistCursor.close();
        } else {
            alreadyExistCursor.close();
            String sqlQuery = "ALTER TABLE " + getTableName()
                    + " ADD COLUMN " + KEY_CQM_ENABLED
                    + " BOOLEAN";

            db.execSQL(sqlQuery);
        }
    }

    /**
     * Same guarded pattern: existing rows get NULL, which reads back as false.
     */
    public void addIsReviewPopupEnabled(SQLiteDatabase db){
        Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
        if (alreadyExistCursor.getColumnIndex(KEY_REVIEW_POPUP_ENABLED) != -1) {
            alreadyExistCursor.close();
        } else {
            alreadyExistCursor.close();
            String sqlQuery = "ALTER TABLE " + getTableName()
                    + " ADD COLUMN " + KEY_REVIEW_POPUP_ENABLED
                    + " BOOLEAN";

            db.execSQL(sqlQuery);
        }
    }

    /**
     * Same guarded pattern: existing rows get NULL, which reads back as false.
     */
    public void addIsWiqEnabled(SQLiteDatabase db){
        Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
        if (alreadyExistCursor.getColumnIndex(KEY_WIQ_ENABLED) != -1) {
            alreadyExistCursor.close();
        } else {
            alreadyExistCursor.close();
            String sqlQuery = "ALTER TABLE " + getTableName()
                    + " ADD COLUMN " + KEY_WIQ_ENABLED
                    + " BOOLEAN";

            db.execSQL(sqlQuery);
        }
    }

    /**
     * Same guarded pattern: existing rows get NULL, which reads back as false.
     */
    public void addIsPromoCodeEnabled(SQLiteDatabase db){
        Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
        if (alreadyExistCursor.getColumnIndex(KEY_PROMO_CODE_ENABLED) != -1) {
            alreadyExistCursor.close();
        } else {
            alreadyExistCursor.close();
            String sqlQuery = "ALTER TABLE " + getTableName()
                    + " ADD COLUMN " + KEY_PROMO_CODE_ENABLED
                    + " BOOLEAN";

            db.execSQL(sqlQuery);
        }
    }

	@Override
	protected ContentValues getContentValuesUpdate(QkSettingsHelper settings) {
		// Writes every column in the schema, so an update replaces all stored settings and none is
		// left at its old value.
		ContentValues values = new ContentValues();
		
		// The id is included, so an insert stores this exact primary key rather than letting
		// SQLite assign one.
		values.put("id", settings.getId());
		values.put(KEY_AD_PROVIDER, settings.getAdProvider());
		values.put(KEY_FEO_SECONDS, settings.getFeoSeconds());
		values.put(KEY_GIVE_UP_POINT_LOSS, settings.getGiveUpPointLoss());
		values.put(KEY_MAX_N_FREE_GAMES, settings.getMaxFreeGames());
		values.put(KEY_PREMIUM_POPUP_FREQUENCY, settings.getPremiumPopupFrequency());
        values.put(KEY_LIFELINE_AD_FREQUENCY, settings.getLifelineAdFrequency());
		values.put(KEY_SPLASH_FREQUENCY, settings.getSplashFrequency());
		values.put(KEY_CURRENT_USER_ID, settings.getCurrentUserID());
		values.put(KEY_REFRESH_FREQUENCY, settings.getRefreshFrequency());
        values.put(KEY_FULL_REFRESH_FREQUENCY, settings.getAutoFullRefreshFreq());
		values.put(KEY_CORNER_IMAGE_URL, settings.getCornerImageURL());
		values.put(KEY_CORNER_URL, settings.getCornerURL());
		values.put(KEY_CORNER_ACTION, settings.getAction());
		values.put(KEY_OVERRIDE, settings.getOverride());
		values.put(KEY_COIN_BUNDLES, settings.getCoinBundles());
		values.put(KEY_LIFELINES, settings.getLifelines());
		values.put(KEY_COIN_GENERATION_AMOUNT, settings.getFreeCoinGenerationAmount());
		values.put(KEY_COIN_GENERATION_TIME, settings.getFreeCoinGenerationTime());

        // ContentValues stores a Boolean as 1 or 0, which matches the > 0 test in getRowObject.
        values.put(KEY_IS_USING_LIFELINE_MODE, settings.isUsingLifeLineMode());

        values.put(KEY_STARTING_COINS, settings.getStartingCoins());
        values.put(KEY_IMAGE_QUESTION_RETRIES, settings.getImageQuestionRetries());
        values.put(KEY_FB_IS_ANALYTICS_ENABLED, settings.isFbAnalyticsEnabled());
        values.put(KEY_CQM_ENABLED, settings.isCqmEnabled());
        values.put(KEY_REVIEW_POPUP_ENABLED, settings.isReviewPopupEnabled());
        values.put(KEY_WIQ_ENABLED, settings.isWiqEnabled());
        values.put(KEY_PROMO_CODE_ENABLED, settings.isPromoCodeEnabled());

		return values;
	}

	@Override
	protected ContentValues getContentValuesInsert(QkSettingsHelper settings) {
		// Inserts and updates write the same set of columns, so a column added here is written on
		// both paths.
		return getContentValuesUpdate(settings);
	}

	@Override
	protected QkSettingsHelper getRowObject(Cursor cursor) {
		// Columns are looked up by name, so their order in the table does not matter. If a column
		// is missing, getColumnIndex gives -1 and the getter throws, so every migration must have
		// run before rows are read.
		float splashFrequency = cursor.getFloat(cursor.getColumnIndex(KEY_SPLASH_FREQUENCY));
		String adProvider = cursor.getString(cursor.getColumnIndex(KEY_AD_PROVIDER));
		float premiumPopupFrequency = cursor.getFloat(cursor.getColumnIndex(KEY_PREMIUM_POPUP_FREQUENCY));
        float lifelineAdFrequency = cursor.getFloat(cursor.getColumnIndex(KEY_LIFELINE_AD_FREQUENCY));
		int maxFreeGames = cursor.getInt(cursor.getColumnIndex(KEY_MAX_N_FREE_GAMES));
		int giveUpPointLoss = cursor.getInt(cursor.getColumnIndex(KEY_GIVE_UP_POINT_LOSS));
		int feoSeconds = cursor.getInt(cursor.getColumnIndex(KEY_FEO_SECONDS));
		// Read as a long so that IDs beyond the int range stay intact.
		long currentUserId = cursor.getLong(cursor.getColumnIndex(KEY_CURRENT_USER_ID));
		int refreshFreq = cursor.getInt(cursor.getColumnIndex(KEY_REFRESH_FREQUENCY));
        int fullRefreshFreq = cursor.getInt(cursor.getColumnIndex(KEY_FULL_REFRESH_FREQUENCY));
		String cornerImgURL = cursor.getString(cursor.getColumnIndex(KEY_CORNER_IMAGE_URL));
		String cornerURL =cursor.getString(cursor.getColumnIndex(KEY_CORNER_URL));
		String cornerAction =cursor.getString(cursor.getColumnIndex(KEY_CORNER_ACTION));
		String override = cursor.getString(cursor.getColumnIndex(KEY_OVERRIDE));
        String coin_bundles = cursor.getString(cursor.getColumnIndex(KEY_COIN_BUNDLES));
        String lifelines = cursor.getString(cursor.getColumnIndex(KEY_LIFELINES));
        // Both coin generation values are read as long even though their columns are declared
        // INTEGER; SQLite stores 64-bit integers there.
        long freeCoinGenerationTime = cursor.getLong(cursor.getColumnIndex(KEY_COIN_GENERATION_TIME));
        long freeCoinGenerationAmount = cursor.getLong(cursor.getColumnIndex(KEY_COIN_GENERATION_AMOUNT));
        long nStartingCoins = cursor.getLong(cursor.getColumnIndex(KEY_STARTING_COINS));
        // Any positive stored value counts as true: for example 1 gives true, while 0 or NULL
        // gives false.
        boolean isUsingLifelineMode = cursor.getInt(cursor.getColumnIndex(KEY_IS_USING_LIFELINE_MODE)) > 0;
        int nImageQuestionRetries = cursor.getInt(cursor.getColumnIndex(KEY_IMAGE_QUESTION_RETRIES));
        boolean isFbAnalyticsEnabled = cursor.getInt(cursor.getColumnIndex(KEY_FB_IS_ANALYTICS_ENABLED)) > 0;
        boolean isCqmEnabled = cursor.getInt(cursor.getColumnIndex(KEY_CQM_ENABLED)) > 0;
        boolean isPopupReviewEnabled = cursor.getInt(cursor.getColumnIndex(KEY_REVIEW_POPUP_ENABLED)) > 0;
        boolean isWiqEnabled = cursor.getInt(cursor.getColumnIndex(KEY_WIQ_ENABLED)) > 0;
        boolean isPromoCodeEnabled = cursor.getInt(cursor.getColumnIndex(KEY_PROMO_CODE_ENABLED)) > 0;

		// Arguments are positional and many share a type (for example the coin generation time and
		// amount are both long, and several booleans follow one another), so a swap here compiles
		// but silently exchanges the values. The order differs from the read order above, so match
		// it against the QkSettingsHelper constructor, not against these lines.
		return new QkSettingsHelper(feoSeconds,
									maxFreeGames,
									giveUpPointLoss,
									premiumPopupFrequency,
									splashFrequency,
									adProvider,
									currentUserId,
									refreshFreq,
                                    fullRefreshFreq,
									cornerImgURL,
									cornerURL,
									cornerAction,
									override,
                                    coin_bundles,
                                    lifelines,
                                    freeCoinGenerationTime,
                                    freeCoinGenerationAmount,
                                    lifelineAdFrequency,
                                    isUsingLifelineMode,
                                    nStartingCoins,
                                    nImageQuestionRetries,
                                    isFbAnalyticsEnabled,
                                    isCqmEnabled,
                                    isPopupReviewEnabled,
                                    isWiqEnabled,
                                    isPromoCodeEnabled);
	}

}
