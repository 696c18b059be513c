/*
 * Keeps quiz questions for each game in one SQLite table, encrypting the text columns of each row
 * with a key built from that row's question id and decrypting them when rows are read back.
 * getContentValuesUpdate and getContentValuesInsert turn a question into column values, and
 * getRowObject rebuilds a text or image question from a cursor row. saveQuestions compares the
 * incoming list with the rows already stored for the game and, in one transaction, updates changed
 * rows and inserts new ones, then saves their categories. getQuestions loads text and image rows
 * separately and puts each image question in the slot of the text question with the same index.
 * The remaining public methods change older table layouts by adding columns or by copying rows
 * into a rebuilt table.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.helpers.FeoCryptHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.models.QkQuestion;

public class QkQuestionTableHelper extends AbstractTableHelper<QkQuestion>
{
	private static final String TABLE_QUESTIONS = "qk_questions";
	private static final String KEY_ID = "id";
	private static final String KEY_QUESTION = "question";
	private static final String KEY_ALT1 = "alt1";
	private static final String KEY_ALT2 = "alt2";
	private static final String KEY_ALT3 = "alt3";
	private static final String KEY_ALT4 = "alt4";
	private static final String KEY_INDEX = "q_index";
	private static final String KEY_CATEGORY = "cat_name";
	private static final String KEY_CATEGORY_ID = "category_id";
	private static final String KEY_GAME_ID = "game_id";
	private static final String KEY_QUESTION_TIMESTAMP = "timestamp";
	private static final String KEY_TYPE = "type";
	private static final String KEY_URL = "url";
	private static final String KEY_COPYRIGHT = "copyright";
	private static final String KEY_META_DATA = "meta_data";
	private static final String KEY_PROFILE = "image_profilepic";
	private static final String KEY_LOGO = "image_logotype";
	private static final String KEY_CENTER = "image_center";
	private static final String KEY_STATS = "stats";
	private static final String KEY_ANSWER_TIME = "answer_time";
	private static final String KEY_EXPLANATION = "explanation";
	/**
	 * Used only at the end of saveQuestions to store the categories of the saved questions.
	 */
	private final DatabaseHandler mDbHandler;
	/**
	 * Passed to the question constructors, to the category lookup in getRowObject and to the
	 * category-name lookup when encrypting.
	 */
	private final Context mContext;

	public QkQuestionTableHelper( @NonNull DatabaseHandler dbHandler, @NonNull Context context )
	{
		super( TABLE_QUESTIONS );

		mDbHandler = dbHandler;
		mContext = context;
	}

	// Checks if all question-alternatives contains something.
	private boolean isAlternativesValid( String... alternatives )
	{
		// With no arguments the loop never runs and the result stays true.
		boolean isAllValid = true;

		// Loop through all strings, if they exist and are not empty. Do logical "and".
		for ( String alternative : alternatives )
		{
			// The &= does not stop early, so every alternative is tested; ("a", "", "c", "d")
			// gives false because of the second one.
			isAllValid &= alternative != null && !alternative.equals( "" );
		}

		return isAllValid;
	}

    @Override
    protected QkQuestion getRowObject( Cursor cursor )
    {
        long id = cursor.getLong( cursor.getColumnIndex( KEY_ID ) );
        String questionString = cursor.getString( cursor.getColumnIndex( KEY_QUESTION ) );
        String categoryName = cursor.getString( cursor.getColumnIndex( KEY_CATEGORY ) );
        int categoryId = cursor.getInt( cursor.getColumnIndex( KEY_CATEGORY_ID ) );
        String timestamp = cursor.getString( cursor.getColumnIndex( KEY_QUESTION_TIMESTAMP ) );
        String alt1 = cursor.getString( cursor.getColumnIndex( KEY_ALT1 ) );
        String alt2 = cursor.getString( cursor.getColumnIndex( KEY_ALT2 ) );
        String alt3 = cursor.getString( cursor.getColumnIndex( KEY_ALT3 ) );
        String alt4 = cursor.getString( cursor.getColumnIndex( KEY_ALT4 ) );
        int index = cursor.getInt( cursor.getColumnIndex( KEY_INDEX ) );
        int type = cursor.getInt( cursor.getColumnIndex( KEY_TYPE ) );
        String url = cursor.getString( cursor.getColumnIndex( KEY_URL ) );
        String copyString = cursor.getString( cursor.getColumnIndex( KEY_COPYRIGHT ) );
        String metaDataString = cursor.getString( cursor.getColumnIndex( KEY_META_DATA ) );
        ArrayList<Alternative> alternatives = new ArrayList<>( );

        String k;

        // This must give the same key that getContentValuesUpdate used for this id, or the stored
        // text cannot be decrypted back.
        k = this.getK( id );
        //question
        questionString = FeoCryptHelper.decrypt(questionString, k);
        //alts
        alt1 = FeoCryptHelper.decrypt(alt1, k);
        alt2 = FeoCryptHelper.decrypt(alt2, k);
        alt3 = FeoCryptHelper.decrypt(alt3, k);
        alt4 = FeoCryptHelper.decrypt(alt4, k);
        // The check runs on the decrypted text, so one null or empty alternative turns all four
        // into "error" while the question itself is still built.
        if (! this.isAlternativesValid( alt1, alt2, alt3, alt4 )) {
            //error
            alt1 = alt2 = alt3 = alt4 = "error";
        }
        //cat
        categoryName = FeoCryptHelper.decrypt(categoryName, k);
        //url
        if (url != null) {
            url = FeoCryptHelper.decrypt(url, k);
        }

        // Positions 0 to 3 follow the alt1 to alt4 columns, the same order in which
        // getAlternativ(0..3) is read when saving.
        QuestionAlternative altObj1 = new QuestionAlternative( alt1,
                0 );
        alternatives.add( altObj1 );
        QuestionAlternative altObj2 = new QuestionAlternative( alt2,
                1 );
        alternatives.add( altObj2 );
        QuestionAlternative altObj3 = new QuestionAlternative( alt3,
                2 );
        alternatives.add( altObj3 );
        QuestionAlternative altObj4 = new QuestionAlternative( alt4,
                3 );
        alternatives.add( altObj4 );
        boolean isProfile = false;
        boolean isLogo = false;
		boolean isCenter = false;

        // Text rows store null meta data; malformed JSON leaves all three flags false, and
        // optBoolean gives false for any key the object lacks.
        if ( metaDataString != null )
        {
            try
            {
                JSONObject metaData = new JSONObject( metaDataString );

                isProfile = metaData.optBoolean( KEY_PROFILE );
                isLogo = metaData.optBoolean( KEY_LOGO );
                isCenter = metaData.optBoolean( KEY_CENTER );
            }
            catch ( JSONException ignored )
            { }
        }

        String stats = cursor.getString(cursor.getColumnIndex(KEY_STATS));
        String answerTimeString = cursor.getString(cursor.getColumnIndex(KEY_ANSWER_TIME));
        // Stays null for rows whose answer_time column is empty; otherwise the stored text is
        // decrypted with the row key and parsed as a Float.
        Float answerTime = null;
        if (answerTimeString != null) {
            answerTime = Float.valueOf(FeoCryptHelper.decrypt(answerTimeString, k));
        }
        // A new DatabaseHandler is created for every row read, only to look up the category object
        // by its id.
        DatabaseHandler dbHandler = new DatabaseHandler( mContext );
        QkCategory category = dbHandler.getCategory( mContext, categoryId );

        QkQuestion.AnswerExplanation explanation = QkQuestion.AnswerExplanation.createExplanationFromBlob( cursor.getBlob( cursor.getColumnIndex( KEY_EXPLANATION ) ) );

        QkQuestion question;
        if ( type == QkQuestion.TYPE_IMAGE )
        {
            question = new QkImageQuestion( mContext, questionString, alternatives, categoryName,
					categoryId, id, timestamp, index, url, copyString, null, isProfile, isLogo,
                    isCenter, stats, answerTime, category, explanation);
        }
        else
        {
            question = new QkQuestion( mContext, questionString, alternatives, categoryName,
				categoryId,
                                          id, timestamp, index, stats, answerTime, category, explanation );
        }
        return question;
    }

	@Override
	protected String getCreateTableString()
	{
		// New tables always get the current layout, including type in the primary key.
		return generateCreateTableString( TABLE_QUESTIONS );
	}

    /**
     * Generates the create table query of the old table layout
     */
	private String generateCreateTableStringOld( String tableName )
    {
        String CREATE_QUESTIONS_TABLE = "CREATE TABLE " + tableName +
                "(" +
                KEY_ID + " INTEGER," +
                KEY_QUESTION + " TEXT," +
                KEY_ALT1 + " TEXT," +
                KEY_ALT2 + " TEXT," +
                KEY_ALT3 + " TEXT," +
                KEY_ALT4 + " TEXT," +
                KEY_INDEX + " INTEGER," +
                KEY_CATEGORY + " TEXT," +
                KEY_CATEGORY_ID + " INTEGER," +
                KEY_GAME_ID + " INTEGER," +
                KEY_QUESTION_TIMESTAMP + " TEXT," +

                "PRIMARY KEY (" + KEY_ID + ", " + KEY_GAME_ID + ")" + ")";

        return CREATE_QUESTIONS_TABLE;
    }

	private String generateCreateTableString( String tableName )
    {
		// The type column defaults to QkQuestion.TYPE_TEXT, so rows copied in without a type
		// become text questions; having type in the key lets one game hold a text row and an image
		// row with the same id.
		final String CREATE_QUESTIONS_TABLE = "CREATE TABLE %s (%s INTEGER, %s TEXT,%s TEXT, %s TEXT," +
                        "%s TEXT, %s  TEXT, %s INTEGER,%s TEXT, %s INTEGER,%s INTEGER, %s TEXT,"
                        + "%s INTEGER DEFAULT %d, %s TEXT, %s TEXT,%s TEXT, %s TEXT,%s TEXT," +
                        "%s BLOB, PRIMARY KEY ( %s, %s, %s ) )";

        return String.format( CREATE_QUESTIONS_TABLE, tableName, KEY_ID, KEY_QUESTION, KEY_ALT1,
				KEY_ALT2, KEY_ALT3,
				KEY_ALT4, KEY_INDEX, KEY_CATEGORY, KEY_CATEGORY_ID, KEY_GAME_ID, KEY_QUESTION_TIMESTAMP, KEY_TYPE,
				QkQuestion.TYPE_TEXT, KEY_URL, KEY_COPYRIGHT, KEY_META_DATA, KEY_STATS, KEY_ANSWER_TIME, KEY_EXPLANATION, KEY_ID,
				KEY_GAME_ID, KEY_TYPE );
    }


    /**
     * Builds the per-row encryption key from the question id alone, so rows with equal ids share a
     * key whatever their game or type.
     */
    private String getK(Long qid) {
        return "var" + qid + "la";
    }


    /**
     * adds a new column "stats" to existing database if it hasn't already been added
     */
    public void addStatsColumn(SQLiteDatabase db) {
        // A LIMIT 0 query returns no rows but its cursor still knows the column names, so
        // getColumnIndex shows whether the column exists and a second call adds nothing.
        Cursor alreadyExistsCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
        if (alreadyExistsCursor.getColumnIndex(KEY_STATS) != -1) {
            //column exists so just return
            alreadyExistsCursor.close();
            return;
        }
        alreadyExistsCursor.close();

        // The literal column name equals KEY_STATS; the new column is empty for existing rows.
        String ALTER_TBL = "ALTER TABLE " + getTableName()
                + " ADD COLUMN "
                + "stats"
                + " TEXT";

        db.execSQL(ALTER_TBL);
    }


    /**
     * adds a new column "answer_time" to existing database if it hasn't already been added
     */
    public void addAnswerTimeColumn(SQLiteDatabase db) {
        // Same existence check as addStatsColumn, so this is also safe to run twice.
        Cursor alreadyExistsCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
        if (alreadyExistsCursor.getColumnIndex(KEY_ANSWER_TIME) != -1) {
            //column exists so just return
            alreadyExistsCursor.close();
            return;
        }
        alreadyExistsCursor.close();

        String ALTER_TBL = "ALTER TABLE " + getTableName()
                + " ADD COLUMN "
                + "answer_time"
                + " TEXT";

        db.execSQL(ALTER_TBL);

    }

	@Override
	protected ContentValues getContentValuesUpdate( QkQuestion question )
	{
		// No id or game_id is put here; getContentValuesInsert adds the id and saveQuestions
		// merges in the game id. The question must have four alternatives, a category and an
		// explanation.
		final ContentValues values = new ContentValues( );

        //encrypt
        String k = this.getK( question.getId() );

        String questionString = FeoCryptHelper.encrypt(question.getQuestion(), k);
        String alt1 = FeoCryptHelper.encrypt(question.getAlternativ(0).getAlternative(), k);
        String alt2 = FeoCryptHelper.encrypt(question.getAlternativ(1).getAlternative(), k);
        String alt3 = FeoCryptHelper.encrypt(question.getAlternativ(2).getAlternative(), k);
        String alt4 = FeoCryptHelper.encrypt(question.getAlternativ(3).getAlternative(), k);
        // The encrypted category text comes from the category object's name, not from the name
        // string read in getRowObject.
        String category = FeoCryptHelper.encrypt(question.getCategory().getName(mContext), k);

        values.put( KEY_QUESTION, questionString );
		values.put( KEY_CATEGORY, category );
		values.put( KEY_CATEGORY_ID, question.getCategoryId());
		values.put( KEY_QUESTION_TIMESTAMP, question.getTimestamp());
		values.put( KEY_ALT1, alt1 );
		values.put( KEY_ALT2, alt2 );
		values.put( KEY_ALT3, alt3 );
		values.put( KEY_ALT4, alt4 );
		values.put( KEY_INDEX, question.getIndex() );

		if ( question.getType() == QkQuestion.TYPE_IMAGE )
		{
			final QkImageQuestion q = ( QkImageQuestion ) question;

			values.put( KEY_TYPE, q.getType() );
            //encrypt url
            String url = FeoCryptHelper.encrypt(q.getUrl(), k);
			values.put( KEY_URL, url );
			values.put( KEY_COPYRIGHT, q.getCopyright() );

			final JSONObject metaData = new JSONObject( );

			// If a put fails, the flags set before it are still saved and the missing ones read
			// back as false.
			try
			{
				metaData.put( KEY_PROFILE, q.isProfileImage() );
				metaData.put( KEY_LOGO, q.isLogoImage() );
			    metaData.put( KEY_CENTER, q.isCenterImage() );
			}
			catch ( JSONException ignored )
			{ }

			values.put( KEY_META_DATA, metaData.toString() );
		}
		else
		{
			values.put( KEY_TYPE, question.getType() );
			values.put( KEY_URL, (String) null );
			values.put( KEY_COPYRIGHT, (String) null );
			values.put( KEY_META_DATA, (String) null );
		}
        // The stats JSON is stored unencrypted, while the answer time is turned into a string and
        // encrypted with the row key.
        values.put( KEY_STATS, question.statsJson);
        //encrypts answer time as string
        values.put( KEY_ANSWER_TIME, FeoCryptHelper.encrypt(String.valueOf(question.answerTime), k));

        values.put( KEY_EXPLANATION, question.getExplanation().getJSONBytes() );

		return values;
	}

	@Override
	protected ContentValues getContentValuesInsert( QkQuestion question )
	{
		// The update values plus the id, which is part of the primary key and must be present on
		// insert.
		final ContentValues values = this.getContentValuesUpdate( question );

		values.put( KEY_ID, question.getId() );

		return values;
	}

	/**
	 * Deletes every row of one game; the first part of the pair from getDatabase is the handle
	 * that closeDatabase takes back.
	 */
	public void removeAllQuestions( long gameId, SQLiteOpenHelper dbHelper)
	{
		Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase( "WRITE",
                                                                         dbHelper );
        SQLiteDatabase db = pair.second;

        db.delete( this.getTableName( ),
                                  KEY_GAME_ID + " = ?",
                                  new String[]{ String.valueOf( gameId ) } );

		DatabaseHandler.closeDatabase( pair.first );
	}

	public QkQuestion getQuestion( SQLiteOpenHelper dbHelper, long id, int type )
	{
		// Id and type are matched together because both are in the key; the game is not, so the
		// first matching row of any game is returned.
		final String query = KEY_ID + "=? AND " + KEY_TYPE + "=?";
		final String[] values = new String[]{ String.valueOf( id ), String.valueOf( type ) };

		return this.getFirstRowWithQuery( dbHelper, query, values );
	}

	public void saveQuestions( SQLiteOpenHelper dbHelper, ArrayList<QkQuestion> questions,
							   long gameId )
    {
        ArrayList<QkQuestion> questionsToInsert;
        ArrayList<QkQuestion> questionsToUpdate;
        Pair<String,SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE",
                                                                       dbHelper);
        SQLiteDatabase db = pair.second;

        try
        {
            db.beginTransaction( );

            questionsToInsert = new ArrayList<>( );
            questionsToUpdate = new ArrayList<>( );
            final String query = KEY_GAME_ID + "=?";
            final String[] values = new String[]{ String.valueOf( gameId ) };

            // Every stored row of the game is read and fully decrypted, so each one can be
            // compared with an incoming question by equals.
            Cursor cursor = db.query( this.getTableName( ), null, query, values, null, null, null, null);

            ArrayList<QkQuestion> currentQuestions = new ArrayList<>();

            if ( cursor.moveToFirst() )
            {
                do
                {
                    QkQuestion q = this.getRowObject(cursor);
                    currentQuestions.add( q );
                } while ( cursor.moveToNext() );
            }

            cursor.close();

            for (QkQuestion newQ : questions) {

                boolean insert = true;

                // A match needs equal id and equal type; an unchanged match is neither updated nor
                // inserted. A question that appears twice in the incoming list is handled once per
                // copy.
                for (QkQuestion oldQ : currentQuestions) {

                    if ((oldQ.getId() == newQ.getId()) && (oldQ.getType() == newQ.getType())) {
                        //question already exist, so dont try to insert but maybe to update

                        insert = false;

                        if (!oldQ.equals(newQ)) {

                            questionsToUpdate.add( newQ );
                        }
                    }
                }

                if (insert) {

                    questionsToInsert.add(newQ);
                }
            }

            // getContentValuesUpdate leaves out the game id, so it is merged into each row before
            // writing.
            final ContentValues extraValues = new ContentValues( );

            extraValues.put( KEY_GAME_ID, gameId );


            //if any questions that need to be updated
            for (QkQuestion updateQ: questionsToUpdate) {
                final ContentValues ucontents = this.getContentValuesUpdate(updateQ);

                this.mergeContentValues(ucontents, extraValues);

                // The where clause uses the full key (id, game_id, type), so only this game's copy
                // of the question changes.
                db.updateWithOnConflict(this.getTableName(),
                        ucontents,
                        KEY_ID + " = ? AND " + KEY_GAME_ID + " = ? AND " + KEY_TYPE + " = ?",
                        new String[]{updateQ.getStringId(), String.valueOf( gameId ), String.valueOf( updateQ.getType() )},
                        SQLiteDatabase.CONFLICT_REPLACE);
            }

            //if any questions that did not exist already and should be inserted
            for (QkQuestion insertQ: questionsToInsert) {

                final ContentValues icontents = this.getContentValuesInsert(insertQ);

                this.mergeContentValues(icontents, extraValues);

                db.insertWithOnConflict(this.getTableName(),
                        null,
                        icontents,
                        SQLiteDatabase.CONFLICT_REPLACE);

            }

			// Without this call endTransaction rolls back, so an exception in any step leaves the
			// table as it was.
			db.setTransactionSuccessful( );
		}
		finally
		{
			db.endTransaction( );
		}

		DatabaseHandler.closeDatabase( pair.first );

		// contains uses equals, so each category is kept once, in the order it is first met,
		// before being saved after the database is closed.
		List<QkCategory> categoryList = new ArrayList<QkCategory>();

		for ( QkQuestion x : questions )
		{
			QkCategory current = x.getCategory();

			if ( !categoryList.contains( current ) )
			{
				categoryList.add( current );
			}
		}

		mDbHandler.saveCategories(dbHelper, categoryList );
	}

	public ArrayList<QkQuestion> getQuestions( SQLiteOpenHelper dbHelper, long gameId )
	{
		// Text and image rows are fetched by separate queries, both ordered by q_index.
		final String query = KEY_GAME_ID + "=? AND " + KEY_TYPE + "=?";
		final String[] textValues = new String[]{ String.valueOf( gameId ), String.valueOf( 0 ) };
		final String[] imageValues = new String[]{ String.valueOf( gameId ), String.valueOf( 1 ) };
		final String orderBy = KEY_INDEX;
		final ArrayList<QkQuestion> questions = this.getRowsWithQuery( dbHelper, query, textValues, orderBy );
		final ArrayList<QkQuestion> imageQuestions = this.getRowsWithQuery( dbHelper, query, imageValues, orderBy );

		// Only the image list is null-checked; the text list is used as returned.
		if ( imageQuestions != null )
		{
			for ( QkQuestion question : imageQuestions )
			{
				QkImageQuestion imageQuestion = ( QkImageQuestion ) question;
				int index = imageQuestion.getIndex( );

				// Returns null for the whole game when an image question has no text slot; with
				// three text questions (positions 0 to 2), an image at index 3 gives null.
				if ( index >= questions.size( ) )
				{
					return null;
				}

				// Assumes each text question's index equals its position in the ordered list; the
				// text question it replaces is kept as the image question's backup.
				QkQuestion backupQuestion = questions.get( index );
				imageQuestion.setBackupQuestion( backupQuestion );
				questions.set( index, imageQuestion );
			}

			return questions;
		}

		return questions;
	}
	
	public void deleteQuestionsWithGameIds( SQLiteOpenHelper dbHelper,
                                            String ids )
    {
		// An empty string skips the delete so that no empty IN () clause is built.
		if ( ids.length() > 0 )
		{
			Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase( "WRITE", dbHelper );
			SQLiteDatabase db = pair.second;
            // ids is placed as is inside IN (...), so it must already be a comma-separated list
            // such as "3,7,9".
            String query = KEY_GAME_ID + " in (" + ids + ")";

            db.delete( TABLE_QUESTIONS, query, null );

			DatabaseHandler.closeDatabase( pair.first );
		}
	}

	public void copyQuestionsFromOldTable( SQLiteDatabase db)
	{
		final String tableName = this.getTableName( );
		final String tempName = "QUESTION_TEMP_TABLE";
		// SELECT * copies by column position, so the current table must have exactly the eleven
		// old columns in the old order.
		final String createTableString = generateCreateTableStringOld( tempName );

		db.execSQL( createTableString );

		String moveDataQuery = "INSERT INTO %s SELECT * FROM %s";
		moveDataQuery = String.format( moveDataQuery, tempName, tableName );
		db.execSQL( moveDataQuery );

		final String dropOldTableQuery = String.format( "DROP TABLE %s", tableName );
		db.execSQL( dropOldTableQuery );

		// The temporary table takes the original name, so later code keeps using TABLE_QUESTIONS
		// unchanged.
		final String renameQuery = String.format( "ALTER TABLE %s RENAME TO %s", tempName, tableName );
		db.execSQL( renameQuery );
	}

	public void addImageQuestionColumns( SQLiteDatabase db )
	{
		final String tableName = this.getTableName( );
		final String tempName = "QUESTION_TEMP_TABLE";
		final String createTableString = generateCreateTableString( tempName );

		db.execSQL( createTableString );

		// Fills only the eleven old columns; type falls back to TYPE_TEXT and the newer columns
		// stay null, so the source must have exactly those eleven columns in this order.
		String moveDataQuery =
                "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) SELECT * FROM %s";
		moveDataQuery = String.format( moveDataQuery, tempName, KEY_ID, KEY_QUESTION, KEY_ALT1,
				KEY_ALT2,
				KEY_ALT3,
				KEY_ALT4, KEY_INDEX, KEY_CATEGORY, KEY_CATEGORY_ID, KEY_GAME_ID, KEY_QUESTION_TIMESTAMP, tableName );
		db.execSQL( moveDataQuery );

		final String dropOldTableQuery = String.format( "DROP TABLE %s", tableName );
		db.execSQL( dropOldTableQuery );

		final String renameQuery = String.format( "ALTER TABLE %s RENAME TO %s", tempName, tableName );
		db.execSQL( renameQuery );
	}

	/**
	 * Takes the first row of any game with this category id and decrypts its name with that row's
	 * key; returns null when no row matches.
	 */
	public String getLegacyCategoryNameForId( SQLiteOpenHelper dbHelper, long categoryId )
	{
		final String[] values = new String[]{ String.valueOf( categoryId ) };

		Pair<String,SQLiteDatabase> pair = DatabaseHandler.getDatabase("READ",
                                                                       dbHelper);
		SQLiteDatabase db = pair.second;

		final Cursor cursor = db.query( TABLE_QUESTIONS, null, KEY_CATEGORY_ID + "=?", values, null, null, null, null );

		final String ret;

		if ( !cursor.moveToFirst( ) )
		{
			ret = null;
		}
		else
		{
            //decrypt
            String categoryName = cursor.getString( cursor.getColumnIndex(KEY_CATEGORY) );
            long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
            ret = FeoCryptHelper.decrypt(categoryName, this.getK(id));
		}

		cursor.close( );

		DatabaseHandler.closeDatabase( pair.first );

		return ret;
	}

	public void addExplanationColumn( @NonNull SQLiteDatabase writableDatabase )
	{
		// Same empty-query check as addStatsColumn, so a second call adds nothing; existing rows
		// get a null explanation.
		Cursor alreadyExistsCursor = writableDatabase.rawQuery( "SELECT * FROM " + getTableName() + " LIMIT 0", null );

		if ( alreadyExistsCursor.getColumnIndex( KEY_EXPLANATION ) != -1 )
		{
			alreadyExistsCursor.close();
			return;
		}

		alreadyExistsCursor.close();

		String sqlQuery = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_EXPLANATION + " BLOB";

		writableDatabase.execSQL( sqlQuery );
	}
}
