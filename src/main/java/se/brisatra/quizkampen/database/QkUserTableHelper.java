/*
 * Maps User objects to and from the qk_users SQLite table. getRowObject builds a User from a
 * cursor row, getContentValuesUpdate and getContentValuesInsert turn a User back into column
 * values, and getCreateTableString gives the full current schema. The add...Column methods append
 * columns to an existing table with ALTER TABLE; SQLite raises an error if the column already
 * exists, and only addShowGiftColumn checks first. The remaining public methods each read or write
 * a few columns of one row by id, opening a database with DatabaseHandler.getDatabase and passing
 * the pair's first element to closeDatabase when done.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Pair;

import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.UserFactory;

/**
 * Rows are keyed by the integer id column, which holds User.getId(); every single-row method below
 * matches rows with "id = ?".
 */
public class QkUserTableHelper extends AbstractTableHelper<User> {
	public static final String TABLE_USERS = "qk_users";
	public static final String KEY_USER_NAME = "name";
	public static final String KEY_USER_EMAIL = "email";
	public static final String KEY_USER_APN_TOKEN = "apn_token";
	public static final String KEY_APN_TOKEN_UPLOADED = "apn_token_uploaded";
	public static final String KEY_AVATAR_CODE = "avatar_code";
	public static final String KEY_USER_QUESTION_CONTRIBUTOR = "qc";
	public static final String KEY_USER_BOARD_GAME_PLAYER = "bgp";
	public static final String KEY_USER_SHOW_GIFT = "show_gift";
	public static final String KEY_USER_FEO = "feo";
	public static final String KEY_FACEBOOK_ID = "facebook_id";
	public static final String KEY_VK_ID = "vk_id";
	public static final String KEY_GENDER = "gender";
	public static final String KEY_LATEST_DATE = "latest_date";
	public static final String KEY_USER_FULMIUM = "fulmium";
	public static final String KEY_TT = "tt";
	public static final String KEY_TT2 = "tt2";
	/**
	 * Private, unlike the other keys, so only this class refers to the tagline column name.
	 */
	private static final String KEY_USER_TAGLINE = "tagline";

	/**
	 * All four coin columns are INTEGER DEFAULT 0, both here and in addCoinsColumn, so rows that
	 * existed before the migration read as zero coins.
	 */
	public static final String KEY_USER_COINS = "coins";
	public static final String KEY_USER_COINS_TO_GENERATE = "coins_to_generate";
	public static final String KEY_USER_COINS_NEXT_GENERATION = "coins_next_generation";
	public static final String KEY_USER_COINS_UNSYNCED = "coins_unsynced";

	public QkUserTableHelper() {
		super(TABLE_USERS);
	}

	/**
	 * Looks up every column by name, so column order in the cursor does not matter, but each named
	 * column must be present; getColumnIndex returns -1 for a missing one.
	 */
	@Override
	protected User getRowObject(Cursor c) {
		// read values from cursor and set to user
		long id = c.getLong(c.getColumnIndex("id"));
		String name = c
				.getString(c.getColumnIndex(QkUserTableHelper.KEY_USER_NAME));
		String email = c.getString(c
				.getColumnIndex(QkUserTableHelper.KEY_USER_EMAIL));
		String apnToken = c.getString(c
				.getColumnIndex(QkUserTableHelper.KEY_USER_APN_TOKEN));
		String avatarCode = c.getString(c
				.getColumnIndex(QkUserTableHelper.KEY_AVATAR_CODE));
		// SQLite stores boolean values as integers
		boolean apnTokenUploaded;
		// Integer flags become booleans by testing > 0: a stored 1 gives true, while 0 or NULL
		// (which getInt reads as 0) gives false.
		if (c.getInt(c
				.getColumnIndex(QkUserTableHelper.KEY_APN_TOKEN_UPLOADED)) > 0) {
			apnTokenUploaded = true;
		} else {
			apnTokenUploaded = false;
		}
		boolean oef;
		if (c.getInt(c.getColumnIndex(QkUserTableHelper.KEY_USER_FEO)) > 0) {
			oef = true;
		} else {
			oef = false;
		}
		boolean fulmium;
		if (c.getInt(c.getColumnIndex(QkUserTableHelper.KEY_USER_FULMIUM)) > 0) {
			fulmium = true;
		} else {
			fulmium = false;
		}
		boolean questionContributor;
		if (c.getInt(c
				.getColumnIndex(QkUserTableHelper.KEY_USER_QUESTION_CONTRIBUTOR)) > 0) {
			questionContributor = true;
		} else {
			questionContributor = false;
		}
		boolean boardGamePlayer;
		if (c.getInt(c
				.getColumnIndex(QkUserTableHelper.KEY_USER_BOARD_GAME_PLAYER)) > 0) {
			boardGamePlayer = true;
		} else {
			boardGamePlayer = false;
		}
		boolean showGift;
		showGift = c.getInt(c
				.getColumnIndex(QkUserTableHelper.KEY_USER_SHOW_GIFT)) > 0;
		String facebookId = c.getString(c
				.getColumnIndex(QkUserTableHelper.KEY_FACEBOOK_ID));
		String vkId = c.getString(c
				.getColumnIndex(QkUserTableHelper.KEY_VK_ID));
		String gender = c.getString(c
				.getColumnIndex(QkUserTableHelper.KEY_GENDER));
		// The tv token is read only from the tt2 column, the same column getContentValuesUpdate
		// writes it to.
		String tvToken = c.getString(c
				.getColumnIndex(QkUserTableHelper.KEY_TT2));
		// The coin counts are read as longs to match the INTEGER columns.
		long coins = c.getLong(c.getColumnIndex(QkUserTableHelper.KEY_USER_COINS));
		long coinsToGenerate = c.getLong(c.getColumnIndex(QkUserTableHelper.KEY_USER_COINS_TO_GENERATE));
		long coinsNextGeneration = c.getLong(c
				.getColumnIndex(QkUserTableHelper.KEY_USER_COINS_NEXT_GENERATION));
		long coinsUnsynced = c.getLong(c
				.getColumnIndex(QkUserTableHelper.KEY_USER_COINS_UNSYNCED));
		String tagLine = c.getString(c
				.getColumnIndex(QkUserTableHelper.KEY_USER_TAGLINE));

		// Id, name, avatar code and tagline go through the factory; every other field is set on
		// the result afterwards.
		User user = UserFactory.createUser(id,name,avatarCode,tagLine);
		user.setEmail(email);
		user.setApnTokenUploaded(apnTokenUploaded);
		user.setApnTokenDeprecated(apnToken);
		user.setOef(oef);
		user.setQuestionContributor(questionContributor);
		user.setBoardGamePlayer(boardGamePlayer);
		user.setShowGift(showGift);
		user.setFacebookId(facebookId);
		user.setVkId(vkId);
		user.setGender(gender);
		user.setFulmium(fulmium);
		user.setTvToken(tvToken);
		// The three stored coin values are passed together; the unsynced count is set on its own.
		user.setCoins(coins,coinsToGenerate,coinsNextGeneration);
		user.setUnsyncedCoins(coinsUnsynced);
		// Marks the User as loaded locally, so a later getContentValuesUpdate on it includes the
		// unsynced coin count.
		user.fromServer = false;
		return user;
	}

	/**
	 * Lists every column the add...Column migrations create, so a freshly created table already
	 * matches a fully migrated one.
	 */
	@Override
	protected String getCreateTableString() {
		String table = "CREATE TABLE " + QkUserTableHelper.TABLE_USERS + "("
                + "id" + " INTEGER PRIMARY KEY,"
                + QkUserTableHelper.KEY_USER_NAME + " TEXT,"
                + QkUserTableHelper.KEY_USER_EMAIL + " TEXT,"
                + QkUserTableHelper.KEY_AVATAR_CODE + " TEXT,"
                + QkUserTableHelper.KEY_USER_APN_TOKEN + " TEXT,"
                + QkUserTableHelper.KEY_APN_TOKEN_UPLOADED + " INTEGER,"
                + QkUserTableHelper.KEY_USER_QUESTION_CONTRIBUTOR + " INTEGER,"
                + QkUserTableHelper.KEY_USER_BOARD_GAME_PLAYER + " INTEGER,"
                + QkUserTableHelper.KEY_USER_SHOW_GIFT + " INTEGER,"
                + QkUserTableHelper.KEY_USER_FEO + " INTEGER,"
                + QkUserTableHelper.KEY_FACEBOOK_ID + " TEXT,"
                + QkUserTableHelper.KEY_VK_ID + " TEXT,"
                + QkUserTableHelper.KEY_GENDER + " TEXT,"
                + QkUserTableHelper.KEY_LATEST_DATE + " TEXT,"
                + QkUserTableHelper.KEY_USER_FULMIUM + " INTEGER,"
                + QkUserTableHelper.KEY_TT + " TEXT,"
                + QkUserTableHelper.KEY_TT2 + " TEXT,"
                + QkUserTableHelper.KEY_USER_COINS + " INTEGER DEFAULT 0, "
                + QkUserTableHelper.KEY_USER_COINS_TO_GENERATE + " INTEGER DEFAULT 0,"
                + QkUserTableHelper.KEY_USER_COINS_NEXT_GENERATION + " INTEGER DEFAULT 0,"
                + QkUserTableHelper.KEY_USER_TAGLINE + " TEXT,"
                + QkUserTableHelper.KEY_USER_COINS_UNSYNCED + " INTEGER DEFAULT 0"
                + ")";
		return table;
	}

	/**
	 * Leaves out id so the values can be used for an update; getContentValuesInsert adds it.
	 */
	@Override
	protected ContentValues getContentValuesUpdate(User item) {
		ContentValues cv = new ContentValues();

		cv.put(QkUserTableHelper.KEY_USER_NAME, item.getName());
		cv.put(QkUserTableHelper.KEY_USER_EMAIL, item.getEmail());
		if (QkUserTableHelper.KEY_USER_APN_TOKEN != null) {
			cv.put(QkUserTableHelper.KEY_USER_APN_TOKEN,
					item.getApnTokenDeprecated());
		}
		cv.put(QkUserTableHelper.KEY_AVATAR_CODE, item.getAvatarCode());
		// The uploaded flag is written as true when set, and as false only when a token exists.
		// With the flag false and a null token the key is omitted, so an update keeps the stored
		// value and an insert leaves the column NULL, which getRowObject reads as false.
		if (item.isApnTokenUploaded()) {
			cv.put(QkUserTableHelper.KEY_APN_TOKEN_UPLOADED, true);
		} else if (item.isApnTokenUploaded() == false
				&& item.getApnTokenDeprecated() != null) {
			cv.put(QkUserTableHelper.KEY_APN_TOKEN_UPLOADED, false);
		}
		cv.put(QkUserTableHelper.KEY_USER_QUESTION_CONTRIBUTOR,
				item.isQuestionContributor());
		cv.put(QkUserTableHelper.KEY_USER_BOARD_GAME_PLAYER,
				item.isBoardGamePlayer());
		// isFeo can return null; the feo key is then omitted, so an update keeps the stored value.
		if (item.isFeo() != null) {
			cv.put(QkUserTableHelper.KEY_USER_FEO, item.isFeo());
		}
        cv.put(QkUserTableHelper.KEY_FACEBOOK_ID, item.getFacebookId());
        cv.put(QkUserTableHelper.KEY_VK_ID, item.getVkId());
        cv.put(QkUserTableHelper.KEY_GENDER, item.getGender());
		cv.put(QkUserTableHelper.KEY_USER_FULMIUM, item.isFulmium());
		cv.put(QkUserTableHelper.KEY_USER_SHOW_GIFT, item.showGift());
		cv.put(QkUserTableHelper.KEY_TT2, item.getTvToken());
		cv.put(QkUserTableHelper.KEY_USER_TAGLINE, item.getTagLine());
		// With no coins object, all three coin keys are omitted and an update keeps the stored
		// coin values.
		QkCoins coins = item.getCoins();
		if (coins != null) {
			cv.put(QkUserTableHelper.KEY_USER_COINS, coins.nCoins);
			cv.put(QkUserTableHelper.KEY_USER_COINS_TO_GENERATE, coins.nCoinsToGenerate);
			cv.put(QkUserTableHelper.KEY_USER_COINS_NEXT_GENERATION,
					coins.nextCoinGenerationTime);
		}
		// A User marked fromServer omits the unsynced count, so writing it back leaves the locally
		// stored unsynced value in place.
		if(!item.fromServer) {
			cv.put(QkUserTableHelper.KEY_USER_COINS_UNSYNCED, item
					.getUnsyncedCoins());
		}

		return cv;
	}

	/**
	 * Reuses the update values and adds id, so the row's key equals the User's id.
	 */
	@Override
	protected ContentValues getContentValuesInsert(User item) {
		ContentValues cv = getContentValuesUpdate(item);
		cv.put("id", item.getId());
		return cv;
	}

	/**
	 * Uses a database handle supplied by the caller instead of opening one through
	 * DatabaseHandler, and writes only the uploaded flag. If no row has this id, nothing changes.
	 */
	public void setApnTokenUploaded(User user, SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put(QkUserTableHelper.KEY_APN_TOKEN_UPLOADED,
				user.isApnTokenUploaded());
		db.update(getTableName(), cv, "id = ?",
				new String[] { String.valueOf(user.getId()) });
	}

	/**
	 * Adds gender and then facebook_id; existing rows get NULL in both and read back as null
	 * strings.
	 */
	public void addFacebookColumns(SQLiteDatabase db) {
		String sqlAddGenderColumn = "ALTER TABLE " + getTableName()
				+ " ADD COLUMN " + QkUserTableHelper.KEY_GENDER
				+ " TEXT DEFAULT NULL";
        db.execSQL(sqlAddGenderColumn);

        String sqlAddFacebookIdColumn = "ALTER TABLE " + getTableName()
                + " ADD COLUMN " + QkUserTableHelper.KEY_FACEBOOK_ID
                + " TEXT DEFAULT NULL";
        db.execSQL(sqlAddFacebookIdColumn);
	}
    public void addVkColumn(SQLiteDatabase db) {
        String sqlAddVkIdColumn = "ALTER TABLE " + getTableName()
                + " ADD COLUMN " + QkUserTableHelper.KEY_VK_ID
                + " TEXT DEFAULT NULL";
        db.execSQL(sqlAddVkIdColumn);
    }

	/**
	 * DEFAULT 0 makes existing rows read the fulmium flag as false.
	 */
	public void addFulmiumColumn(SQLiteDatabase db) {
		String sql = "ALTER TABLE " + getTableName() + " ADD COLUMN "
				+ QkUserTableHelper.KEY_USER_FULMIUM + " INTEGER DEFAULT 0";
		db.execSQL(sql);
	}

	/**
	 * Adds the latest_date column that getLatestDate and setLatestDate use; existing rows start as
	 * NULL.
	 */
	public void addMessageColumn(SQLiteDatabase db) {
		String sqlAddMessageColumn = "ALTER TABLE " + getTableName()
				+ " ADD COLUMN " + QkUserTableHelper.KEY_LATEST_DATE
				+ " TEXT DEFAULT NULL";
		db.execSQL(sqlAddMessageColumn);
	}

	/**
	 * Adds the tt column with a NULL default.
	 */
	public void addTvTokenColumn(SQLiteDatabase db) {
		String sqlAddMessageColumn = "ALTER TABLE " + getTableName()
				+ " ADD COLUMN " + QkUserTableHelper.KEY_TT
				+ " TEXT DEFAULT NULL";
		db.execSQL(sqlAddMessageColumn);
	}

	/**
	 * Adds the tt2 column, which holds the tv token that getRowObject reads.
	 */
	public void addNewTvTokenColumn(SQLiteDatabase db) {
		String sqlAddMessageColumn = "ALTER TABLE " + getTableName()
				+ " ADD COLUMN " + QkUserTableHelper.KEY_TT2
				+ " TEXT DEFAULT NULL";
		db.execSQL(sqlAddMessageColumn);
	}

	/**
	 * Adds the bgp column with DEFAULT 0, so existing rows read the board game player flag as
	 * false.
	 */
	public void addBgpTokenColumn(SQLiteDatabase db) {
		String sql = "ALTER TABLE " + getTableName() + " ADD COLUMN "
				+ QkUserTableHelper.KEY_USER_BOARD_GAME_PLAYER
				+ " INTEGER DEFAULT 0";
		db.execSQL(sql);
	}

	/**
	 * A LIMIT 0 query returns no rows, but its cursor still reports column names, so the column is
	 * added only when missing and a repeat call does nothing. The cursor is closed on both
	 * branches, before any ALTER runs.
	 */
	public void addShowGiftColumn(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName()
				+ " LIMIT 0", null);
		if (cursor.getColumnIndex(QkUserTableHelper.KEY_USER_SHOW_GIFT) == -1) {
			cursor.close();
			String sql = "ALTER TABLE " + getTableName() + " ADD COLUMN "
					+ QkUserTableHelper.KEY_USER_SHOW_GIFT + " INTEGER DEFAULT 0";
			db.execSQL(sql);
		} else {
			cursor.close();
		}
	}
	
	/**
	 * Adds the four coin columns one statement at a time, each defaulting to 0.
	 */
	public void addCoinsColumn(SQLiteDatabase db) {
		String sql = "ALTER TABLE " + getTableName() + " ADD COLUMN "
				+ QkUserTableHelper.KEY_USER_COINS + " INTEGER DEFAULT 0";
		db.execSQL(sql);
		sql = "ALTER TABLE " + getTableName() + " ADD COLUMN "
				+ QkUserTableHelper.KEY_USER_COINS_TO_GENERATE + " INTEGER DEFAULT 0";
		db.execSQL(sql);
		sql = "ALTER TABLE " + getTableName() + " ADD COLUMN "
				+ QkUserTableHelper.KEY_USER_COINS_NEXT_GENERATION + " INTEGER DEFAULT 0";
		db.execSQL(sql);
		sql = "ALTER TABLE " + getTableName() + " ADD COLUMN "
				+ QkUserTableHelper.KEY_USER_COINS_UNSYNCED + " INTEGER DEFAULT 0";
		db.execSQL(sql);
	}

	/**
	 * DEFAULT NULL leaves existing rows without a tagline, so getRowObject passes null to the
	 * factory.
	 */
	public void addTagLineColumn(@NonNull SQLiteDatabase db) {
		String sql = "ALTER TABLE " + getTableName() + " ADD COLUMN "
				+ QkUserTableHelper.KEY_USER_TAGLINE + " TEXT DEFAULT NULL";
		db.execSQL(sql);
	}

	/**
	 * Returns null both when no row has this id and when its latest_date is NULL. The cursor is
	 * closed before the database is released.
	 */
	public String getLatestDate(long id, SQLiteOpenHelper dbHandler) {
		String where = "(" + "id" + "=?)";
		String[] whereArgs = new String[] { String.valueOf(id) };
		String rValue = null;
		Pair<String, SQLiteDatabase> dbPair = DatabaseHandler.getDatabase("READ",
				dbHandler);
		SQLiteDatabase db = dbPair.second;
		Cursor cursor = db.query(getTableName(), null, where, whereArgs, null,
				null, null, "1");
		if (cursor.moveToFirst()) {
			rValue = cursor.getString(cursor
					.getColumnIndex(QkUserTableHelper.KEY_LATEST_DATE));
		}
		cursor.close();
		DatabaseHandler.closeDatabase(dbPair.first);
		return rValue;
	}

	/**
	 * Only updates: if no row has this id, zero rows change and nothing is inserted.
	 */
	public void setLatestDate(long id, String latestDate,
			SQLiteOpenHelper dbHandler) {
		Pair<String, SQLiteDatabase> dbPair = DatabaseHandler.getDatabase("WRITE",
				dbHandler);
		SQLiteDatabase db = dbPair.second;
		ContentValues cv = new ContentValues();
		cv.put(QkUserTableHelper.KEY_LATEST_DATE, latestDate);
		db.update(getTableName(), cv, "id = ?",
				new String[] { String.valueOf(id) });
		DatabaseHandler.closeDatabase(dbPair.first);
	}

	/**
	 * Always writes 0, so getRowObject reads showGift as false for this id from then on.
	 */
	public void setShowGift(long id, SQLiteOpenHelper dbhandler) {
		Pair<String, SQLiteDatabase> dbPair = DatabaseHandler.getDatabase("WRITE",
				dbhandler);
		SQLiteDatabase db = dbPair.second;
		ContentValues cv = new ContentValues();
		cv.put(QkUserTableHelper.KEY_USER_SHOW_GIFT, 0);
		db.update(getTableName(), cv, "id = ?",
				new String[] { String.valueOf(id) });
		DatabaseHandler.closeDatabase(dbPair.first);
	}
	
	/**
	 * Returns null when no row matches. Only the three coin columns are filled; the unsynced count
	 * comes from getUserCoinsUnsynced.
	 */
	public QkCoins getUserCoins(long id, SQLiteOpenHelper dbHandler) {
		QkCoins rValue = null;
		String where = "(" + "id" + "=?)";
		String[] whereArgs = new String[] { String.valueOf(id) };
		Pair<String, SQLiteDatabase> dbPair = DatabaseHandler.getDatabase("READ",
				dbHandler);
		SQLiteDatabase db = dbPair.second;
		Cursor cursor = db.query(getTableName(), null, where, whereArgs, null,
				null, null, "1");
		if (cursor.moveToFirst()) {
            rValue = new QkCoins();
			rValue.nCoins = cursor.getLong(cursor
					.getColumnIndex(QkUserTableHelper.KEY_USER_COINS));
			rValue.nCoinsToGenerate =  cursor.getLong(cursor
					.getColumnIndex(QkUserTableHelper.KEY_USER_COINS_TO_GENERATE));
            rValue.nextCoinGenerationTime = cursor.getLong(cursor
                    .getColumnIndex(QkUserTableHelper.KEY_USER_COINS_NEXT_GENERATION));
		}
		cursor.close();
		DatabaseHandler.closeDatabase(dbPair.first);
		return rValue;
	}
	
	/**
	 * Dereferences coins, so it must be non-null. The unsynced column is left untouched.
	 */
	public void setUserCoins(long id, QkCoins coins, SQLiteOpenHelper dbHandler) {
		Pair<String, SQLiteDatabase> dbPair = DatabaseHandler.getDatabase("WRITE",
				dbHandler);
		SQLiteDatabase db = dbPair.second;
		ContentValues cv = new ContentValues();
		cv.put(QkUserTableHelper.KEY_USER_COINS, coins.nCoins);
		cv.put(QkUserTableHelper.KEY_USER_COINS_TO_GENERATE, coins.nCoinsToGenerate);
		cv.put(QkUserTableHelper.KEY_USER_COINS_NEXT_GENERATION, coins.nextCoinGenerationTime);
		db.update(getTableName(), cv, "id = ?",
				new String[] { String.valueOf(id) });
		DatabaseHandler.closeDatabase(dbPair.first);
	}

    /**
     * Returns 0 when no row matches, the same value as a stored 0.
     */
    public long getUserCoinsUnsynced(long id, SQLiteOpenHelper dbHandler) {
        long rValue = 0;
        String where = "(" + "id" + "=?)";
        String[] whereArgs = new String[] { String.valueOf(id) };
        Pair<String, SQLiteDatabase> dbPair = DatabaseHandler.getDatabase("READ",
                dbHandler);
        SQLiteDatabase db = dbPair.second;
        Cursor cursor = db.query(getTableName(), null, where, whereArgs, null,
                null, null, "1");
        if (cursor.moveToFirst()) {
            rValue = cursor.getLong(cursor
                    .getColumnIndex(QkUserTableHelper.KEY_USER_COINS_UNSYNCED));
        }
        cursor.close();
        DatabaseHandler.closeDatabase(dbPair.first);
        return rValue;
    }

    /**
     * Overwrites rather than adds. For example, with 5 stored, a call with 3 leaves 3.
     */
    public void setUserCoinsUnsynced(long id, long coins, SQLiteOpenHelper dbHandler) {
        Pair<String, SQLiteDatabase> dbPair = DatabaseHandler.getDatabase("WRITE",
                dbHandler);
        SQLiteDatabase db = dbPair.second;
        ContentValues cv = new ContentValues();
        cv.put(QkUserTableHelper.KEY_USER_COINS_UNSYNCED, coins);
        db.update(getTableName(), cv, "id = ?",
                new String[] { String.valueOf(id) });
        DatabaseHandler.closeDatabase(dbPair.first);
    }

}
