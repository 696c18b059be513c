/*
 * Maps quiz games between a local SQLite table and QkGame objects: it defines the table and its
 * later column additions, turns rows into games and games into rows, and runs the queries and flag
 * updates the app needs. Server data enters through saveGames or saveGame, which load the stored
 * row, merge the two with mergeGame, write only when the game is new or isDifferent reports a
 * change, and rebuild a QkGame with gameFromAttrs. Reads go the other way: a cursor row becomes a
 * QkDbGameAttributes and then a QkGame, and only getGameWithQuestions attaches questions. Methods
 * that open a handle themselves do so through DatabaseHandler.getDatabase and pass the returned
 * key to closeDatabase, while the three-argument saveGame works on a database its caller has
 * opened and left in a transaction.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.brisatra.quizkampen.connection.common.QkDbGameAttributes;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkGameAttributes;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.UserFactory;

/**
 * Rows are keyed by the game's own id, which is written on insert and not generated by SQLite, so
 * each game id has one row whatever its user_id.
 */
public class QkGameTableHelper extends AbstractTableHelper<QkGame>
{
    /**
     * Handed to the base class as the table name; deleteGamesInArray,
     * deleteGamesAndQuestionsNotInArray and getGameCoinsUnsynced use this constant directly, while
     * the other queries call getTableName().
     */
    private static final String TABLE_GAMES = "qk_games";
    /**
     * Only getGameWithQuestions uses this to load a game's questions;
     * deleteGamesAndQuestionsNotInArray takes its question helper as a parameter instead.
     */
    private QkQuestionTableHelper questionsTable;

    // Table Keys and constants
    private final String KEY_CATEGORY_CHOICES = "categoryChoices";
    private final String KEY_GAME_STATE = "game_state";
    private final String KEY_N_CATEGORY_ALT = "nCategoryAlt";
    private final String KEY_N_QUESTIONS_PER_ROUND = "n_questions_per_round";
    private final String KEY_N_ROUNDS = "nRounds";
    private final String KEY_OPPONENT_ANSWERS = "opponent_answers";
    private final String KEY_OPPONENT_NAME = "opponent_name";
    private final String KEY_MY_ANSWERS = "my_answers";
    private final String KEY_UPDATED_AT = "updated_at";
    private final String KEY_IS_RANDOM_GAME = "is_random_game";
    private final String KEY_GAME_ELAPSED_HOURS = "elapsed_hours";
    private final String KEY_IS_MY_TURN = "is_my_turn";
    private final String KEY_NEEDS_SYNCING = "needs_syncing";
    private final String KEY_USER_ID = "user_id";
    private final String KEY_OPPONENT_ID = "opponent_id";
    private final String KEY_OPPONENT_AVATAR = "opponent_avatar";
    private final String KEY_MY_POINTS = "my_points";
    private final String KEY_HAVE_UNREAD_MESSAGES = "have_unread_messages";
    /**
     * Only setGameAsCleared writes this column. Neither game objects nor server data ever set it,
     * so a cleared game stays hidden through later syncs.
     */
    private final String KEY_IS_CLEARED = "is_cleared";
    private final String KEY_YOU_GAVE_UP = "you_gave_up";
    private final String KEY_HAVE_SEEN_RESULT = "have_seen_result";
    private final String KEY_SHOW_GIFT = "show_gift";
    private final String KEY_GAME_MODE = "mode";
    private final String KEY_MY_LIFELINES = "my_lifelines";
    private final String KEY_OPPONENT_LIFELINES = "opponent_lifelines";
    /**
     * Per-game coin count that getGameCoinsUnsynced sums per user; mergeGame keeps the stored
     * count when local answers are ahead of the server.
     */
    private final String KEY_UNSYNCED_COINS = "unsynced_coins";
    private final String KEY_MY_FREE_LIFELINES = "my_free_lifelines";
    private final String KEY_OPPONENT_FREE_LIFELINES = "opponent_free_lifelines";
    private final String KEY_MY_QUESTION_TYPES = "question_types";
    private final String KEY_OPPONENT_QUESTION_TYPES = "opponent_question_types";
    private final String KEY_IS_IMAGE_QUESTION_DISABLED = "is_image_question_disabled";

    public QkGameTableHelper(QkQuestionTableHelper questionsTable)
    {
        super(TABLE_GAMES);
        this.questionsTable = questionsTable;
    }

    /**
     * Get game from db
     * The query includes needsSyncing if needsSyncing == true
     * @param id
     *          a long identifying the game
     * @param onlyNeedsSyncing
     *          boolean describing if the query should use only the games that is needsSyncing == true
     * @return
     *          QkGame
     */
    public QkGame getGame(long id, boolean onlyNeedsSyncing, SQLiteOpenHelper dbHelper) {

        // With onlyNeedsSyncing the clause becomes "id=? AND needs_syncing=1", so a stored game
        // that is already synced is handled like a missing row.
        String query = "id" + "=?";
        String[] values = new String[]{String.valueOf(id)};

        if(onlyNeedsSyncing)
        {
            query += " AND " + KEY_NEEDS_SYNCING + "=1";
        }

        return getFirstRowWithQuery(dbHelper, query, values);
    }

    @Override
    protected QkGame getRowObject(Cursor cursor)
    {
        // Used by the inherited query helpers, so games read through them carry no questions.
        return getRowObject(cursor, null);
    }

    /**
     * Only getGameWithQuestions passes a question list; every other caller passes null.
     */
    protected QkGame getRowObject(Cursor cursor, List<QkQuestion> questions)
    {
        // getColumnIndex yields -1 for a column the result lacks, so every column read below must
        // exist. On older tables the column-adding methods further down provide them.
        long  game_id                    = cursor.getLong(cursor.getColumnIndex("id"));
        String game_categoryChoices      = cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_CHOICES));
        int    game_game_state           = cursor.getInt(cursor.getColumnIndex(KEY_GAME_STATE));
        int    game_nCategoryAlt         = cursor.getInt(cursor.getColumnIndex(KEY_N_CATEGORY_ALT));
        int    game_n_questions_per_round= cursor.getInt(cursor.getColumnIndex(KEY_N_QUESTIONS_PER_ROUND));
        int    game_nRounds              = cursor.getInt(cursor.getColumnIndex(KEY_N_ROUNDS));
        String game_myanswers            = cursor.getString(cursor.getColumnIndex(KEY_MY_ANSWERS));
        String game_opponentanswers      = cursor.getString(cursor.getColumnIndex(KEY_OPPONENT_ANSWERS));
        String game_opponent_name        = cursor.getString(cursor.getColumnIndex(KEY_OPPONENT_NAME));
        
        // Stays null when the column holds NULL, which keeps "unknown" apart from false. Both
        // writers skip a null value, so an unknown value never overwrites a stored one.
        int    game_is_random_index      = cursor.getColumnIndex(KEY_IS_RANDOM_GAME);
        Boolean game_is_random = null;
        if(!cursor.isNull(game_is_random_index))
            game_is_random = cursor.getInt(game_is_random_index) > 0;
        
        boolean game_is_my_turn          = (cursor.getInt(cursor.getColumnIndex(KEY_IS_MY_TURN)) > 0);
        int    game_elapsed_hours        = cursor.getInt(cursor.getColumnIndex(KEY_GAME_ELAPSED_HOURS));
        long  game_user_id               = cursor.getLong(cursor.getColumnIndex(KEY_USER_ID));
        long  game_opponent_id           = cursor.getLong(cursor.getColumnIndex(KEY_OPPONENT_ID));
        String game_opponent_avatar      = cursor.getString(cursor.getColumnIndex(KEY_OPPONENT_AVATAR));
        boolean game_needs_syncing       = (cursor.getInt(cursor.getColumnIndex(KEY_NEEDS_SYNCING)) > 0);
        int    game_my_points            = cursor.getInt(cursor.getColumnIndex(KEY_MY_POINTS));
        boolean game_have_unread_messages =(cursor.getInt(cursor.getColumnIndex(KEY_HAVE_UNREAD_MESSAGES))>0 );

        // Same nullable handling as is_random_game.
        int    game_you_gave_up_index    = cursor.getColumnIndex(KEY_YOU_GAVE_UP);
        Boolean game_you_gave_up = null;
        if(!cursor.isNull(game_you_gave_up_index))
            game_you_gave_up = cursor.getInt(game_you_gave_up_index) > 0;
        boolean game_have_seen_final_result = (cursor.getInt(cursor.getColumnIndex(KEY_HAVE_SEEN_RESULT)) > 0);

        boolean game_is_cleared_value = (cursor.getInt(cursor.getColumnIndex(KEY_IS_CLEARED)) > 0);

        // Unlike the two nullable flags above, show_gift falls back to false. addShowGiftColumn
        // gives no default, so older rows hold NULL here.
        int game_show_gift_index = cursor.getColumnIndex(KEY_SHOW_GIFT);
        Boolean game_show_gift = false;
        if(!cursor.isNull(game_show_gift_index))
            game_show_gift = cursor.getInt(game_show_gift_index) > 0;

        int game_mode = cursor.getInt(cursor.getColumnIndex(KEY_GAME_MODE));
        String game_mylifelines = cursor.getString(cursor.getColumnIndex(KEY_MY_LIFELINES));
        String game_opponent_lifelines = cursor.getString(cursor.getColumnIndex(KEY_OPPONENT_LIFELINES));
        long game_unsynced_coins = cursor.getLong(cursor.getColumnIndex(KEY_UNSYNCED_COINS));
        String game_my_free_lifelines = cursor.getString(cursor.getColumnIndex(KEY_MY_FREE_LIFELINES));
        String game_opponent_free_lifelines = cursor.getString(cursor.getColumnIndex(KEY_OPPONENT_FREE_LIFELINES));
        String game_mye_question_types = cursor.getString(cursor.getColumnIndex(KEY_MY_QUESTION_TYPES));
        String game_opponent_question_types = cursor.getString(cursor.getColumnIndex(KEY_OPPONENT_QUESTION_TYPES));
        boolean game_is_image_question_disabled = cursor.getInt(cursor.getColumnIndex(KEY_IS_IMAGE_QUESTION_DISABLED)) > 0;

        // Packs the row into the same attribute type the save path merges, so gameFromAttrs builds
        // games the same way for reads and saves.
        QkDbGameAttributes ga =
                new QkDbGameAttributes(  game_id
                                       , game_categoryChoices
                                       , game_game_state
                                       , game_nCategoryAlt
                                       , game_n_questions_per_round
                                       , game_nRounds
                                       , game_myanswers
                                       , game_opponentanswers
                                       , game_opponent_name
                                       , game_is_random
                                       , game_is_my_turn
                                       , game_elapsed_hours
                                       , game_user_id
                                       , game_opponent_id
                                       , game_needs_syncing
                                       , game_opponent_avatar
                                       , game_my_points
                                       , game_have_unread_messages
                                       , game_you_gave_up
                                       , game_have_seen_final_result
                                       , game_is_cleared_value
                                       , game_show_gift
                                       , game_mode
                                       , game_mylifelines
                                       , game_opponent_lifelines
                                       , game_unsynced_coins
                                       , game_my_free_lifelines
                                       , game_opponent_free_lifelines
                                       , game_mye_question_types
                                       , game_opponent_question_types
                                       , game_is_image_question_disabled);
        return gameFromAttrs(ga, questions);
    }

    @Override
    protected String getCreateTableString()
    {
        // Rows are always read by column name, so only the set of columns matters and their order
        // does not. unsynced_coins and is_image_question_disabled default to 0. is_cleared has no
        // default, so rows inserted by this class hold NULL there. BOOLEAN columns are written
        // from Java booleans and read back with getInt(...) > 0.
        String CREATE_GAME_TABLE = "CREATE TABLE " + getTableName() + "("
                + "id"                      + " INTEGER PRIMARY KEY,"
                + KEY_CATEGORY_CHOICES      + " TEXT,"
                + KEY_GAME_STATE            + " INTEGER,"
                + KEY_N_CATEGORY_ALT        + " INTEGER,"
                + KEY_N_QUESTIONS_PER_ROUND + " INTEGER,"
                + KEY_N_ROUNDS              + " INTEGER,"
                + KEY_OPPONENT_ANSWERS      + " TEXT,"
                + KEY_OPPONENT_NAME         + " TEXT,"
                + KEY_OPPONENT_AVATAR       + " TEXT,"
                + KEY_MY_ANSWERS            + " TEXT,"
                + KEY_UPDATED_AT            + " DATETIME,"
                + KEY_IS_RANDOM_GAME        + " BOOLEAN,"
                + KEY_GAME_ELAPSED_HOURS    + " INTEGER,"
                + KEY_IS_MY_TURN            + " BOOLEAN,"
                + KEY_NEEDS_SYNCING         + " BOOLEAN,"
                + KEY_HAVE_UNREAD_MESSAGES  + " BOOLEAN,"
                + KEY_USER_ID               + " INTEGER,"
                + KEY_OPPONENT_ID           + " INTEGER,"
                + KEY_MY_POINTS             + " INTEGER,"
                + KEY_IS_CLEARED            + " BOOLEAN,"
                + KEY_YOU_GAVE_UP           + " BOOLEAN,"
                + KEY_HAVE_SEEN_RESULT      + " BOOLEAN,"
                + KEY_MY_QUESTION_TYPES     + " TEXT,"
                + KEY_SHOW_GIFT             + " BOOLEAN,"
                + KEY_GAME_MODE             + " INTEGER,"
                + KEY_MY_LIFELINES          + " TEXT,"
                + KEY_OPPONENT_LIFELINES    + " TEXT,"
                + KEY_UNSYNCED_COINS        + " INTEGER DEFAULT 0,"
                + KEY_MY_FREE_LIFELINES     + " TEXT, "
                + KEY_OPPONENT_FREE_LIFELINES + " TEXT,"
                + KEY_OPPONENT_QUESTION_TYPES + " TEXT,"
                + KEY_IS_IMAGE_QUESTION_DISABLED + " INTEGER DEFAULT 0)";

        return CREATE_GAME_TABLE;
    }

    @Override
    protected ContentValues getContentValuesUpdate(QkGame qkGame)
    {
        // Leaves out id and user_id, which getContentValuesInsert adds. It also leaves out
        // is_cleared, so an update never brings a cleared game back.
        ContentValues values = new ContentValues();
        // Choices, answers, lifelines and question types are stored as the server's text format.
        // mergeGame compares these same strings by length.
        values.put(KEY_CATEGORY_CHOICES,        qkGame.getCategoryChoicesOnServerFormat());
        values.put(KEY_GAME_STATE,              qkGame.getGameStateOnServerFormat());
        values.put(KEY_N_CATEGORY_ALT,          qkGame.getnCategoryAlt());
        values.put(KEY_N_QUESTIONS_PER_ROUND,   qkGame.getnQuestionsPerRound());
        values.put(KEY_N_ROUNDS,                qkGame.getnRounds());
        values.put(KEY_MY_ANSWERS,              qkGame.getMyanswersOnServerFormat());
        values.put(KEY_OPPONENT_ANSWERS,        qkGame.getOpponentanswersOnServerFormat());
        values.put(KEY_OPPONENT_NAME,           qkGame.getOpponent().getName());
        values.put(KEY_OPPONENT_ID,             qkGame.getOpponent().getId());
        // Put only when known. A missing key keeps the stored column as it is on update and leaves
        // it NULL on insert.
        if(qkGame.isRandom() != null)
            values.put(KEY_IS_RANDOM_GAME,          qkGame.isRandom());
        values.put(KEY_IS_MY_TURN,              qkGame.isMyTurn());
        values.put(KEY_GAME_ELAPSED_HOURS,      qkGame.getElapsedTime());
        values.put(KEY_NEEDS_SYNCING,           qkGame.isNeedsSyncing());
        values.put(KEY_MY_POINTS,               qkGame.getPoints());
        values.put(KEY_OPPONENT_AVATAR,         qkGame.getOpponent().getAvatarCode());
        values.put(KEY_HAVE_UNREAD_MESSAGES,    qkGame.isHaveUnreadMessages());
        values.put(KEY_HAVE_SEEN_RESULT,        qkGame.isHaveSeenFinalResult());
        values.put(KEY_SHOW_GIFT,               qkGame.getOpponent().showGift());
        values.put(KEY_GAME_MODE,               qkGame.getMode());
        values.put(KEY_MY_LIFELINES,            qkGame.getMyLifelinesOnServerFormat());
        values.put(KEY_OPPONENT_LIFELINES,      qkGame.getOpponentLifelines());
        values.put(KEY_UNSYNCED_COINS,          qkGame.getUnsyncedCoins());
        values.put(KEY_MY_FREE_LIFELINES,       qkGame.getMyFreeLifelinesOnServerFormat());
        values.put(KEY_OPPONENT_FREE_LIFELINES, qkGame.getOpponentFreeLifelinesOnServerFormat());
        values.put(KEY_MY_QUESTION_TYPES,       qkGame.getMyQuestionTypesOnServerFormat());
        values.put(KEY_OPPONENT_QUESTION_TYPES, qkGame.getOpponentQuestionTypesOnServerFormat());
        values.put(KEY_IS_IMAGE_QUESTION_DISABLED, qkGame.isImageQuestionDisabled());

        // Same rule as is_random_game: a null value is not written.
        Boolean youGaveUp = qkGame.youGaveUp();
        if(youGaveUp != null)
            values.put(KEY_YOU_GAVE_UP,      youGaveUp);

        return values;
    }

    /**
     * Adds is_cleared with no type and a default of 0, so existing rows count as not cleared and
     * stay visible in getGamesForUser.
     */
    public void addIsClearedColumn(SQLiteDatabase db) {
        String ALTER_TBL =
                "ALTER TABLE " +
                        getTableName() + " ADD COLUMN " + KEY_IS_CLEARED + " DEFAULT 0";
        db.execSQL(ALTER_TBL);
    }

    
    /**
     * Neither this nor addShowGiftColumn checks whether the column exists or gives a type or
     * default. Existing rows get NULL, which getRowObject reads as null text or, for show_gift, as
     * false.
     */
    public void addQuestionTypesColumn(SQLiteDatabase db) {
        String ALTER_TBL =
                "ALTER TABLE " +
                        getTableName() + " ADD COLUMN " + KEY_MY_QUESTION_TYPES;
        db.execSQL(ALTER_TBL);
    }
    
    public void addShowGiftColumn(SQLiteDatabase db) {
        String ALTER_TBL =
                "ALTER TABLE " +
                        getTableName() + " ADD COLUMN " + KEY_SHOW_GIFT;
        db.execSQL(ALTER_TBL);
    }

    /**
     * Runs six ALTER statements in order with no existence check. SQLite rejects adding a column
     * that already exists, so this must run only once, on a table that lacks all six columns.
     */
    public void addLifelineColumns(SQLiteDatabase db) {

        // mode and unsynced_coins default to 0, so existing rows read as mode 0 with no unsynced
        // coins. The four text columns start as NULL.
        String ALTER_TBL =
                "ALTER TABLE " +
                        getTableName() + " ADD COLUMN " + KEY_GAME_MODE + " INTEGER DEFAULT 0";
        db.execSQL(ALTER_TBL);

        ALTER_TBL =
                "ALTER TABLE " +
                        getTableName() + " ADD COLUMN " + KEY_MY_LIFELINES + " TEXT";
        db.execSQL(ALTER_TBL);

        ALTER_TBL =
                "ALTER TABLE " +
                        getTableName() + " ADD COLUMN " + KEY_OPPONENT_LIFELINES + " TEXT";
        db.execSQL(ALTER_TBL);


        ALTER_TBL =
                "ALTER TABLE " +
                        getTableName() + " ADD COLUMN " + KEY_UNSYNCED_COINS + " INTEGER DEFAULT 0";
        db.execSQL(ALTER_TBL);

        ALTER_TBL =
                "ALTER TABLE " +
                        getTableName() + " ADD COLUMN " + KEY_MY_FREE_LIFELINES + " TEXT";
        db.execSQL(ALTER_TBL);

        ALTER_TBL =
                "ALTER TABLE " +
                        getTableName() + " ADD COLUMN " + KEY_OPPONENT_FREE_LIFELINES + " TEXT";
        db.execSQL(ALTER_TBL);
    }

    public void addOpponentQuestionTypesColumn(SQLiteDatabase db) {
        // LIMIT 0 returns no rows but still describes every column, so getColumnIndex shows
        // whether the column exists, and a second call adds nothing.
        Cursor alreadyExistCursor = db.rawQuery(
            "SELECT * FROM " + getTableName() + " LIMIT 0", null);
        if(alreadyExistCursor.getColumnIndex(KEY_OPPONENT_QUESTION_TYPES) != -1) {
            alreadyExistCursor.close();
            // The column was already added
        } else {
            alreadyExistCursor.close();
            // The column was not added, so add it
            String ALTER_TBL =
                "ALTER TABLE " +
                getTableName() + " ADD COLUMN " + KEY_OPPONENT_QUESTION_TYPES + " TEXT";
            db.execSQL(ALTER_TBL);
        }
    }

    /**
     * Same existence check as above. Here the column gets no default, unlike in
     * getCreateTableString, so existing rows hold NULL.
     */
    public void addIsImageQuestionDisabledColumn(SQLiteDatabase db) {
        Cursor alreadyExistCursor = db.rawQuery(
            "SELECT * FROM " + getTableName() + " LIMIT 0", null);
        if(alreadyExistCursor.getColumnIndex(KEY_IS_IMAGE_QUESTION_DISABLED) != -1) {
            alreadyExistCursor.close();
            // The column was already added
        } else {
            alreadyExistCursor.close();
            // The column was not added, so add it
            String ALTER_TBL =
                "ALTER TABLE " +
                getTableName() + " ADD COLUMN " + KEY_IS_IMAGE_QUESTION_DISABLED + " INTEGER";
            db.execSQL(ALTER_TBL);
        }
    }

    public ArrayList<Game> getGamesForUser(User user, SQLiteOpenHelper dbHelper) {
        // The IS NULL branch is needed because inserts from this class never set is_cleared and
        // the created column has no default.
        String query = KEY_USER_ID + "=? AND (" + KEY_IS_CLEARED + "=0 OR " + KEY_IS_CLEARED + " IS NULL)";
        String[] values = new String[]{String.valueOf(user.getId())};
        // The null check turns a null result into an empty list. The copy is needed because an
        // ArrayList<QkGame> cannot be returned as an ArrayList<Game>.
        ArrayList<QkGame> games = getRowsWithQuery(dbHelper, query, values, null);
        ArrayList<Game> ret = new ArrayList<>();
        if(games != null)
            for(QkGame game:games)
                ret.add(game);
        return ret;
    }

    public void setGameAsCleared(QkGame game, SQLiteOpenHelper dbHelper)
    {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", dbHelper);
        SQLiteDatabase db = pair.second;

        ContentValues values = new ContentValues();

        // Only flags the row: the game and its questions stay stored, and getGamesForUser filters
        // the game out from then on. An unknown id updates nothing.
        values.put(KEY_IS_CLEARED, 1);

        db.update(getTableName(), values, "id" + " = ?" , new String[]{String.valueOf(game.getId())});

        DatabaseHandler.closeDatabase(pair.first);
    }


    @Override
    protected ContentValues getContentValuesInsert(QkGame qkGame)
    {
        // Starts from the update values so both paths write the same columns, then adds the key
        // and the owner, which updates never change.
        ContentValues values = getContentValuesUpdate(qkGame);
        values.put("id", qkGame.getId());
        values.put(KEY_USER_ID, qkGame.getUserId());
        return values;
    }

    public QkGame getGameWithQuestions(long id, SQLiteOpenHelper dbHelper)
    {
        // Questions are loaded first through the question table and passed into getRowObject, so
        // the built game carries them. Returns null when no game row has this id, even if
        // questions were found.
        List<QkQuestion> questions = questionsTable.getQuestions(dbHelper, id);


        String query = "id" + "=?";
        String[] values = new String[]{String.valueOf(id)};

        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("READ", dbHelper);
        SQLiteDatabase db = pair.second;

        Cursor cursor = db.query(getTableName(), null, query, values, null, null, null, null);

        QkGame rowObject = null;
        if(cursor.moveToFirst())
            rowObject = getRowObject(cursor, questions);

        cursor.close();

        DatabaseHandler.closeDatabase(pair.first);
        return rowObject;
    }

    /**
     * ids is a comma-separated list put into the SQL as it is, so it must hold only numbers, as
     * deleteGamesAndQuestionsNotInArray builds it. An empty string opens nothing and deletes
     * nothing.
     */
    private void deleteGamesInArray(SQLiteOpenHelper dbHelper, String ids) {
        if (ids.length() > 0) {
            Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", dbHelper);
            SQLiteDatabase db = pair.second;

            String query = " " + "id" + " in (" + ids + ")";
            db.delete(TABLE_GAMES, query, null);

            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    /**
     * Sets have_unread_messages to 0 only for rows stored under userId with this opponent.
     * sethaveReadMessages also clears the reverse pairing.
     */
    public void setUnreadMessagesOnAllMessages(long userId, long opponentId, SQLiteOpenHelper dbHelper) {
        // Arguments follow the where clause: the opponent first, then the user.
        String[] values = new String[]{String.valueOf(opponentId), String.valueOf(userId)};

        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", dbHelper);
        SQLiteDatabase db = pair.second;

        ContentValues cv = new ContentValues();
        cv.put(KEY_HAVE_UNREAD_MESSAGES, 0);
        String whereClause = KEY_OPPONENT_ID + "=? AND " + KEY_USER_ID + "=?";
        db.update(getTableName(), cv, whereClause, values);

        DatabaseHandler.closeDatabase(pair.first);
    }

    /**
     * Keeps only games whose ids are in gameIds. It collects the other stored ids with a read
     * handle and closes it, then deletes those games' questions and finally the games. For
     * example, gameIds [5, 7] with stored ids 3, 5 and 9 gives "3,9", so games 3 and 9 and their
     * questions are removed.
     */
    public void deleteGamesAndQuestionsNotInArray(SQLiteOpenHelper dbHelper, ArrayList<Long> gameIds, QkQuestionTableHelper questionsHelper) {

        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("READ", dbHelper);
        SQLiteDatabase db = pair.second;

        // i marks the first element so that commas go only between ids: 5 then 7 gives "5,7". The
        // same counter is reset and reused for the old ids below.
        int i = 0;

        StringBuilder sb = new StringBuilder();
        for(long id:gameIds) {
            if(i != 0)
                sb.append(",");
            sb.append(id);
            i++;
        }

        String query = " " + "id" +" NOT in (" + sb.toString() + ")";
        Cursor cursor = db.query(TABLE_GAMES,
                new String[]{"id"},
                query,
                null, null, null, null);

        StringBuilder oldIds = new StringBuilder();
        if(cursor.moveToFirst()) {
            i = 0;
            do {
                if(i != 0)
                    oldIds.append(",");

                long oldId = cursor.getLong(cursor.getColumnIndex("id"));
                oldIds.append(oldId);
                i++;

            } while (cursor.moveToNext());
        }
        cursor.close();

        DatabaseHandler.closeDatabase(pair.first);

        String oldIdsString = oldIds.toString();

        // Questions are removed before their games, using the same id list. If no stored id is
        // outside gameIds, an empty string reaches deleteGamesInArray, which then deletes nothing.
        questionsHelper.deleteQuestionsWithGameIds(dbHelper, oldIdsString);

        deleteGamesInArray(dbHelper, oldIdsString);
    }

    /**
     * Reads the stored rows for all incoming games in one query and maps them by id. A game with
     * no stored row is missing from the map, which later sends it down the insert path. Runs on
     * the caller's open database and does not close it.
     */
    private Map<Long, QkDbGameAttributes> getGameDbAttributes(ArrayList<QkGameAttributes> gas, SQLiteDatabase db)
    {
        // Build a query string
        // Fetch all stored games in one query
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for(QkGameAttributes ga:gas) {

            if(i != 0)
                sb.append(",");
            sb.append(ga.id);
            i++;
        }

        String query = " " + "id" +" in (" + sb.toString() + ")";
        Cursor cursor = db.query(getTableName(),
                null,
                query,
                null, null, null, null);

        // populate a map with game database attributes
        Map<Long, QkDbGameAttributes> gdbMap = new HashMap<>();
        if(cursor.moveToFirst()) {
            do {
                QkDbGameAttributes gdba = getGameAttributesFromCursor(cursor);
                // Keys are boxed longs, so the lookup in saveGames with new Long(ga.id) matches by
                // value.
                gdbMap.put(new Long(gdba.id), gdba);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return gdbMap;
    }

    /**
     * Saves a batch of server games in one transaction and returns a game without questions for
     * each one that was not skipped. If anything throws, endTransaction runs without
     * setTransactionSuccessful, so every write in the batch rolls back.
     */
    public ArrayList<QkGame> saveGames(ArrayList<QkGameAttributes> gas, SQLiteOpenHelper dbHelper) {

        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", dbHelper);
        SQLiteDatabase db = pair.second;

        ArrayList<QkGame> games = new ArrayList<>();

        try {
            // The stored rows are read inside the same transaction that writes the merged rows.
            db.beginTransaction();

            // Map game database attributes
            Map<Long, QkDbGameAttributes> gdbMap = getGameDbAttributes(gas, db);

            // Build a map describing if the opponent has unread messages in the games currently active:
            Map<Long, Boolean> opponentsWithUnreadMessages = new HashMap<>();

            // new server data
            for(QkGameAttributes ga:gas)
                if(Boolean.TRUE.equals(ga.haveUnreadMessages))
                    opponentsWithUnreadMessages.put(ga.opponent.getId(), true);

            // old gdb attrs
            for(QkDbGameAttributes gameAttrs:gdbMap.values())
                if(gameAttrs.haveUnreadMessages)
                    opponentsWithUnreadMessages.put(gameAttrs.opponentId, true);

            // save all games
            for(QkGameAttributes ga:gas) {
                QkDbGameAttributes gDb = gdbMap.get(new Long(ga.id));

                // mark unread messages if any game with this opponent has unread messages
                long opponentId = ga.opponent.getId();
                // Changes the caller's attribute object. An opponent counts here if any incoming
                // game reports TRUE or any stored row for these ids has the flag set; a null
                // server flag adds nothing. Two incoming games against opponent 9, one TRUE and
                // one null, both become TRUE before merging.
                if (opponentsWithUnreadMessages.containsKey(opponentId))
                    ga.haveUnreadMessages = true;

                // Games whose stored attributes report isDeleted are not written and are not in
                // the returned list.
                if (gDb != null && gDb.isDeleted)
                    continue;

                // gDb is null for a game not yet stored, which makes saveGame insert it.
                QkGame g = saveGame(ga, gDb, db);
                games.add(g);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        DatabaseHandler.closeDatabase(pair.first);

        return games;
    }

    /**
     * Reads only the columns that mergeGame and isDifferent consult. Opponent name, round counts
     * and similar fields are not read, so the result serves as the stored side of a merge and is
     * not used to build a game.
     */
    private QkDbGameAttributes getGameAttributesFromCursor(Cursor cursor)
    {
        long gdb_id = cursor.getLong(cursor.getColumnIndex("id"));
        boolean gdb_needsSyncing = (cursor.getInt(cursor.getColumnIndex(KEY_NEEDS_SYNCING)) > 0);
        int gdb_gameState = cursor.getInt(cursor.getColumnIndex(KEY_GAME_STATE));
        String gdb_categoryChoices = cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_CHOICES));
        int newGameState = cursor.getInt(cursor.getColumnIndex(KEY_GAME_STATE));
        String gdb_myanswers   = cursor.getString(cursor.getColumnIndex(KEY_MY_ANSWERS));
        String gdb_opponentanswers = cursor.getString(cursor.getColumnIndex(KEY_OPPONENT_ANSWERS));
        boolean gdb_is_my_turn = (cursor.getInt(cursor.getColumnIndex(KEY_IS_MY_TURN)) > 0);
        boolean gdb_haveUnreadMessages = (cursor.getInt(cursor.getColumnIndex(KEY_HAVE_UNREAD_MESSAGES)) > 0);
        boolean gdb_haveSeenResult = (cursor.getInt(cursor.getColumnIndex(KEY_HAVE_SEEN_RESULT)) > 0);
        boolean gdb_is_cleared = (cursor.getInt(cursor.getColumnIndex(KEY_IS_CLEARED)) > 0);
        int gdb_elapsed_hours = cursor.getInt(cursor.getColumnIndex(KEY_GAME_ELAPSED_HOURS));
        boolean gdb_show_gift = (cursor.getInt(cursor.getColumnIndex(KEY_SHOW_GIFT)) > 0);
        int gdb_mode = cursor.getInt(cursor.getColumnIndex(KEY_GAME_MODE));
        String gdb_mylifelines = cursor.getString(cursor.getColumnIndex(KEY_MY_LIFELINES));
        String gdb_opponent_lifelines = cursor.getString(cursor.getColumnIndex(KEY_OPPONENT_LIFELINES));
        int gdb_unsynced_coins = cursor.getInt(cursor.getColumnIndex(KEY_UNSYNCED_COINS));
        String gdb_free_lifelines = cursor.getString(cursor.getColumnIndex(KEY_MY_FREE_LIFELINES));
        String gdb_opponent_free_lifelines = cursor.getString(cursor.getColumnIndex(KEY_OPPONENT_FREE_LIFELINES));
        String gdb_my_question_types = cursor.getString(cursor.getColumnIndex(KEY_MY_QUESTION_TYPES));
        String gdb_opponent_question_types = cursor.getString(cursor.getColumnIndex(KEY_OPPONENT_QUESTION_TYPES));
        boolean gdb_is_image_question_disabled = cursor.getInt(cursor.getColumnIndex(KEY_IS_IMAGE_QUESTION_DISABLED)) > 0;

        QkDbGameAttributes gameAttrs = new QkDbGameAttributes( gdb_id
                                                             , gdb_needsSyncing
                                                             , gdb_gameState
                                                             , gdb_categoryChoices
                                                             , gdb_myanswers
                                                             , gdb_opponentanswers
                                                             , gdb_is_my_turn
                                                             , gdb_haveUnreadMessages
                                                             , gdb_haveSeenResult
                                                             , gdb_is_cleared
                                                             , gdb_elapsed_hours
                                                             , gdb_show_gift
                                                             , gdb_mode
                                                             , gdb_mylifelines
                                                             , gdb_opponent_lifelines
                                                             , gdb_unsynced_coins
                                                             , gdb_free_lifelines
                                                             , gdb_opponent_free_lifelines
                                                             , gdb_my_question_types
                                                             , gdb_opponent_question_types
                                                             , gdb_is_image_question_disabled);
        return gameAttrs;
    }

    /**
     * Single-game form of getGameDbAttributes; returns null when the id is not stored.
     */
    private QkDbGameAttributes getGameAttributes(long id, SQLiteDatabase db) {
        Cursor cursor = db.query(getTableName(),
                    null,
                    "id" + "=?",
                    new String[]{String.valueOf(id)},
                    null, null, null, null);

        QkDbGameAttributes gameAttrs = null;
        if (cursor.moveToFirst())
            gameAttrs = getGameAttributesFromCursor(cursor);

        cursor.close();

        return gameAttrs;
    }

    /**
     * Turns merged attributes into column values for both insert and update. id is left out and
     * added by saveGame on insert. is_cleared is never written, so a cleared game stays cleared
     * after a server update. Unlike getContentValuesUpdate, this writes user_id on updates too.
     */
    private ContentValues contentValuesFromGameAttributes(QkDbGameAttributes g) {
        ContentValues values = new ContentValues();

        values.put(KEY_CATEGORY_CHOICES      , g.categoryChoices);
        values.put(KEY_GAME_STATE            , g.gameState);
        values.put(KEY_N_CATEGORY_ALT        , g.nCategoryAlt);
        values.put(KEY_N_QUESTIONS_PER_ROUND , g.nQuestionsPerRound);
        values.put(KEY_N_ROUNDS              , g.nRounds);
        values.put(KEY_MY_ANSWERS            , g.myAnswers);
        values.put(KEY_OPPONENT_ANSWERS      , g.opponentAnswers);
        values.put(KEY_OPPONENT_NAME         , g.opponentName);

        // Nullable flags are written only when known, as in getContentValuesUpdate.
        if(g.isRandomGame != null)
            values.put(KEY_IS_RANDOM_GAME    , g.isRandomGame.booleanValue());

        values.put(KEY_IS_MY_TURN            , g.isMyTurn);
        values.put(KEY_GAME_ELAPSED_HOURS    , g.elapsedHours);
        values.put(KEY_NEEDS_SYNCING         , g.needsSyncing);
        values.put(KEY_USER_ID               , g.userId);
        values.put(KEY_OPPONENT_ID           , g.opponentId);
        values.put(KEY_MY_POINTS             , g.myPoints);
        values.put(KEY_HAVE_SEEN_RESULT      , g.haveSeenFinalResult);
        values.put(KEY_HAVE_UNREAD_MESSAGES  , g.haveUnreadMessages);

        if(g.youGaveUp != null)
            values.put(KEY_YOU_GAVE_UP       , g.youGaveUp.booleanValue());

        values.put(KEY_OPPONENT_AVATAR       , g.opponentAvatarCode);
        values.put(KEY_SHOW_GIFT             , g.showGift);
        values.put(KEY_GAME_MODE             , g.mode);
        values.put(KEY_MY_LIFELINES          , g.myLifelines);
        values.put(KEY_OPPONENT_LIFELINES    , g.opponentLifelines);
        values.put(KEY_UNSYNCED_COINS        , g.unsyncedCoins);
        values.put(KEY_MY_FREE_LIFELINES     , g.myFreeLifelines);
        values.put(KEY_OPPONENT_FREE_LIFELINES, g.opponentFreeLifelines);
        values.put(KEY_MY_QUESTION_TYPES     , g.myQuestionTypes);
        values.put(KEY_OPPONENT_QUESTION_TYPES, g.opponentQuestionTypes);
        values.put(KEY_IS_IMAGE_QUESTION_DISABLED, g.isImageQuestionDisabled);

        return values;
    }


    /**
     *  Merges the game attributes from the server with the ones stored on the device.
     *  The server data is used, except that an ongoing stored game is not reset to an
     *  invitation, and locally stored answers that are ahead of the server are kept
     *  and the game is then marked as needing syncing.
     */
    private QkDbGameAttributes mergeGame(QkGameAttributes g, QkDbGameAttributes gDB, SQLiteDatabase db)
    {
        QkDbGameAttributes mergedAttributes = new QkDbGameAttributes();

        // Server values form the base. needsSyncing starts false and is replaced by the stored
        // value below when a row exists.
        mergedAttributes.id = g.id;
        mergedAttributes.categoryChoices = g.choosenCategories;
        mergedAttributes.gameState = g.gameStatus;
        mergedAttributes.nCategoryAlt = g.nCategoryAlt;
        mergedAttributes.nQuestionsPerRound = g.nQuestionsPerRound;
        mergedAttributes.myAnswers = g.myanswers;
        mergedAttributes.opponentAnswers = g.opponentanswers;
        mergedAttributes.opponentName = g.opponent.getName();
        mergedAttributes.isRandomGame = g.isRandomGame;
        mergedAttributes.isMyTurn = g.isMyTurn;
        mergedAttributes.elapsedHours = g.elapsedHours;
        mergedAttributes.needsSyncing = false;
        mergedAttributes.userId = g.userId;
        mergedAttributes.opponentId = g.opponent.getId();
        mergedAttributes.myPoints = g.myPoints;
        mergedAttributes.showGift = g.showGift;
        mergedAttributes.mode = g.mode;
        mergedAttributes.myLifelines = g.myLifelines;
        mergedAttributes.opponentLifelines = g.opponentLifelines;
        mergedAttributes.unsyncedCoins = g.unsyncedCoins;
        mergedAttributes.myFreeLifelines = g.myFreeLifelines;
        mergedAttributes.opponentFreeLifelines = g.opponentFreeLifelines;
        mergedAttributes.myQuestionTypes = g.myQuestionTypes;
        mergedAttributes.opponentQuestionTypes = g.opponentQuestionTypes;
        mergedAttributes.isImageQuestionDisabled = g.isImageQuestionDisabled;

        // A non-null server flag is used first, otherwise the stored flag, otherwise false.
        if(g.haveUnreadMessages != null)
            mergedAttributes.haveUnreadMessages = g.haveUnreadMessages;
        else
            mergedAttributes.haveUnreadMessages = gDB != null ? gDB.haveUnreadMessages : Boolean.FALSE;

        mergedAttributes.youGaveUp = g.youGaveUp;
        mergedAttributes.nRounds = g.nRounds;
        mergedAttributes.opponentAvatarCode = g.opponent.getAvatarCode();

        if(gDB != null) {
            int dbGameState = gDB.gameState;
            String oldMyanswers = gDB.myAnswers;
            String oldOpponentAnswers = gDB.opponentAnswers;
            String oldCategoryChoices = gDB.categoryChoices;
            String oldMylifelines = gDB.myLifelines;
            String oldMyQuestionTypes = gDB.myQuestionTypes;
            long oldUnsyncedCoins = gDB.unsyncedCoins;
            String oldFreeLifelines = gDB.myFreeLifelines;
            boolean oldIsMyTurn = gDB.isMyTurn;
            boolean needsSyncing = gDB.needsSyncing;
            boolean oldIsImageQuestionDisabled = gDB.isImageQuestionDisabled;

            mergedAttributes.needsSyncing = needsSyncing;
            mergedAttributes.haveSeenFinalResult = gDB.haveSeenFinalResult;

            // A server invitation state does not overwrite a game that is ongoing locally.
            if (QkGame.isInvitationState(g.gameStatus) && QkGame.isOngoingState(dbGameState))
                mergedAttributes.gameState = dbGameState;

            // The stored flag is ORed in, so a flag set locally stays set until
            // sethaveReadMessages or setUnreadMessagesOnAllMessages clears it. For example, server
            // false and stored true gives true.
            if (gDB.haveUnreadMessages != null)
                mergedAttributes.haveUnreadMessages = mergedAttributes.haveUnreadMessages || gDB.haveUnreadMessages;

            // Compares string lengths only. Stored "1,2,3" against server "1,2", with opponent
            // strings of equal length, counts as local answers being ahead. When the opponent
            // strings differ in length, the server values stand.
            if (oldMyanswers.length() > g.myanswers.length()
                    && oldOpponentAnswers.length() - g.opponentanswers.length() == 0) {
                // The stored answers are ahead of the server: keep the local answer data,
                // and mark the game for syncing if it was not my turn locally
                mergedAttributes.myAnswers = oldMyanswers;
                mergedAttributes.myLifelines = oldMylifelines;
                mergedAttributes.unsyncedCoins = oldUnsyncedCoins;
                mergedAttributes.myFreeLifelines = oldFreeLifelines;
                mergedAttributes.myQuestionTypes = oldMyQuestionTypes;
                mergedAttributes.isImageQuestionDisabled = oldIsImageQuestionDisabled;
                // needsSyncing was already copied from the stored row, so this can only turn it
                // on, never off.
                if (!oldIsMyTurn)
                    mergedAttributes.needsSyncing = true;

                // Force set old category choice if it is larger in length than the categoryChoices on the server
                if (oldCategoryChoices.length() > g.choosenCategories.length())
                    mergedAttributes.categoryChoices = oldCategoryChoices;
            }
        } else {
            mergedAttributes.id = g.id;
            // A game first stored in a finished state is marked as having its result seen.
            if (QkGame.isFinishedState(g.gameStatus))
                mergedAttributes.haveSeenFinalResult = true;
        }

        return mergedAttributes;
    }

    /**
     * Builds the opponent from the stored id, name and avatar code, then builds the game through
     * the server-format converter. haveSeenFinalResult and needsSyncing are set afterwards because
     * the converter takes neither. questions may be null.
     */
    private static QkGame gameFromAttrs(QkDbGameAttributes gDB, List<QkQuestion> questions) {
        User opponent = UserFactory.createUser(gDB.opponentId, gDB.opponentName, gDB.opponentAvatarCode, null);
        opponent.setShowGift(gDB.showGift);

        QkGame game = QkGaeJsonHelper.fromServerFormatToQkGame(
                gDB.id,
                gDB.nCategoryAlt,
                gDB.nRounds,
                gDB.nQuestionsPerRound,
                gDB.categoryChoices,
                gDB.opponentAnswers,
                gDB.myAnswers,
                gDB.gameState,
                gDB.isMyTurn,
                questions,
                gDB.elapsedHours,
                opponent,
                gDB.isRandomGame,
                gDB.myPoints,
                gDB.userId,
                gDB.haveUnreadMessages,
                gDB.youGaveUp,
                gDB.mode,
                gDB.myLifelines,
                gDB.opponentLifelines,
                gDB.unsyncedCoins,
                gDB.myFreeLifelines,
                gDB.opponentFreeLifelines,
                gDB.myQuestionTypes,
                gDB.opponentQuestionTypes,
                gDB.isImageQuestionDisabled);

        game.setHaveSeenFinalResult(gDB.haveSeenFinalResult);
        game.setNeedsSyncing(gDB.needsSyncing);

        return game;
    }

    private boolean isDifferent(QkGameAttributes g, QkDbGameAttributes gDB)
    {
        // The local variable means "unchanged". It starts true only when the stored row has no
        // pending sync and matches the server, each later comparison is ANDed in, and the method
        // returns the negation, so true means the row must be rewritten. A stored row with
        // needsSyncing set always counts as different.
        boolean needsSync = (!gDB.needsSyncing && gDB.gameState == g.gameStatus && g.choosenCategories.equals(gDB.categoryChoices));

        needsSync = needsSync && gDB.myAnswers.equals(g.myanswers) && gDB.opponentAnswers.equals(g.opponentanswers) && gDB.isMyTurn == g.isMyTurn;

        // A null server value skips this check. The same holds for question types, and lifelines
        // are compared only when both the player's and the opponent's values are present.
        needsSync = needsSync && (g.haveUnreadMessages == null || gDB.haveUnreadMessages == g.haveUnreadMessages);

        needsSync = needsSync && g.showGift.equals(gDB.showGift);

        needsSync = needsSync && g.mode == gDB.mode;

        needsSync = needsSync && g.isImageQuestionDisabled == gDB.isImageQuestionDisabled;
        
        needsSync = needsSync && g.unsyncedCoins == gDB.unsyncedCoins;

        if(g.myQuestionTypes != null)
            needsSync = needsSync && g.myQuestionTypes.equals(gDB.myQuestionTypes);

        if(g.opponentQuestionTypes != null)
            needsSync = needsSync && g.opponentQuestionTypes.equals(gDB.opponentQuestionTypes);

        if(g.myFreeLifelines != null && g.opponentFreeLifelines != null) {
            needsSync = needsSync && g.myFreeLifelines.equals(gDB.myFreeLifelines);
            needsSync = needsSync && g.opponentFreeLifelines.equals(gDB.opponentFreeLifelines);
        }

        if(g.myLifelines != null && g.opponentLifelines != null) {
            needsSync = needsSync && g.myLifelines.equals(gDB.myLifelines);
            needsSync = needsSync && g.opponentLifelines.equals(gDB.opponentLifelines);
        }

        // Below 60 the values must match within 1. From 60 up to 2879 they are compared after
        // division by 60, so with whole numbers 61 and 119 both give 1 and count as equal, while
        // 119 and 120 do not. At 2880 or more elapsed time is not compared.
        if (g.elapsedHours < 60) {

            needsSync = needsSync && (Math.abs(g.elapsedHours - gDB.elapsedHours) < 1);

        } else if (g.elapsedHours < 2880) {

            needsSync = needsSync && (Math.abs(g.elapsedHours/60 - gDB.elapsedHours/60) < 1);

        }

        needsSync = needsSync && gDB.id == g.id;

        return !needsSync;
    }

    /**
     * Merges, writes only when the game is new or isDifferent reports a change, and always returns
     * a game built from the merged attributes, without questions. Works on the caller's open
     * database and does not close it.
     */
    public QkGame saveGame(QkGameAttributes g, QkDbGameAttributes gDB, SQLiteDatabase db)
    {
        QkDbGameAttributes mergedAttributes = mergeGame(g, gDB, db);

        if(gDB == null || isDifferent(g, gDB))
        {
            ContentValues values = contentValuesFromGameAttributes(mergedAttributes);

            if (gDB == null) // Insert
            {
                // The primary key comes from the server id, not from SQLite.
                values.put("id"        , mergedAttributes.id);
                values.put(KEY_USER_ID , mergedAttributes.userId);

                db.insert(getTableName(), null, values);
            }
            else // update
            {
                // The update writes the merged values, not the raw server values, so locally kept
                // answers and flags survive.
                db.update(getTableName(), values, "id" + " = ?", new String[]{String.valueOf(g.id)});
            }
        }

        return gameFromAttrs(mergedAttributes, null);
    }

    /**
     * Single-game save in its own transaction. The result is read back with getGameWithQuestions
     * after the handle is closed, so it reflects the stored row and includes questions, unlike the
     * batch path.
     */
    public QkGame saveGame(QkGameAttributes g, SQLiteOpenHelper dbHelper)
    {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", dbHelper);
        SQLiteDatabase db = pair.second;

        try {
            db.beginTransaction();

            QkDbGameAttributes gDB = getGameAttributes(g.id, db);
            saveGame(g, gDB, db);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        DatabaseHandler.closeDatabase(pair.first);

        return getGameWithQuestions(g.id, dbHelper);
    }

    /**
     * Clears the unread flag for the pair in both directions: rows stored under userId with
     * opponentId, and rows stored under opponentId with userId.
     */
    public void sethaveReadMessages(long userId, long opponentId, SQLiteOpenHelper dbHelper) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", dbHelper);
        SQLiteDatabase db = pair.second;

        String query = "((" + KEY_USER_ID + "=? AND " + KEY_OPPONENT_ID + "=?) OR (" + KEY_USER_ID + "=? AND " + KEY_OPPONENT_ID +"=?))";
        String userString = String.valueOf(userId);
        String opponentString = String.valueOf(opponentId);

        ContentValues values = new ContentValues();

        // Written as the text "0". The BOOLEAN column type gives numeric affinity in SQLite, so it
        // is stored as 0 and reads back as false.
        values.put(KEY_HAVE_UNREAD_MESSAGES, "0");

        // Arguments follow the clause order user, opponent, opponent, user.
        db.update(getTableName(), values, query, new String[]{userString, opponentString, opponentString, userString});

        DatabaseHandler.closeDatabase(pair.first);
    }

    /**
     * Clears show_gift on every row where the given id is either the stored user or the stored
     * opponent. The same value fills both placeholders.
     */
    public void setShowGift(long opponentId, SQLiteOpenHelper dbHelper) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", dbHelper);
        SQLiteDatabase db = pair.second;

        String query = "((" + KEY_USER_ID + "=? ) OR (" + KEY_OPPONENT_ID + "=?))";
        String opponentString = String.valueOf(opponentId);

        ContentValues values = new ContentValues();

        values.put(KEY_SHOW_GIFT, "0");

        db.update(getTableName(), values, query, new String[]{opponentString, opponentString});

        DatabaseHandler.closeDatabase(pair.first);
    }

    /**
     * Sums unsynced_coins over the user's games. The query skips rows holding 0, which does not
     * change the sum. Two games with 5 and 3 give 8, and no matching rows give 0.
     */
    public long getGameCoinsUnsynced(long userId, SQLiteOpenHelper dbHelper)
    {

        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", dbHelper);
        SQLiteDatabase db = pair.second;

        String query = KEY_USER_ID + "=? AND (" + KEY_UNSYNCED_COINS + " != 0)";
        String[] values = new String[]{ String.valueOf(userId)};

        Cursor cursor = db.query(TABLE_GAMES, null, query, values, null, null, null, null);

        long unsyncedCoins = 0;
        if(cursor.moveToFirst()) {
            do {
                unsyncedCoins += cursor.getLong(cursor.getColumnIndex(KEY_UNSYNCED_COINS));
            } while (cursor.moveToNext());
        }

        cursor.close();

        DatabaseHandler.closeDatabase(pair.first);

        return unsyncedCoins;
    }

    /**
     * Replaces the stored count for one game and does not add to it; an unknown id changes
     * nothing.
     */
    public void setGameCoinsUnsynced(long gameId, long coins, SQLiteOpenHelper dbHelper)
    {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", dbHelper);
        SQLiteDatabase db = pair.second;

        String query = "(" + "id" + "=? )";
        String[] queryArgs = new String[]{ String.valueOf(gameId) };

        ContentValues values = new ContentValues();
        values.put(KEY_UNSYNCED_COINS, coins);

        db.update(getTableName(), values, query, queryArgs);

        DatabaseHandler.closeDatabase(pair.first);
    }
}
