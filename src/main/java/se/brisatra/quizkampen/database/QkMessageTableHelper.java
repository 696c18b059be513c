/*
 * Stores chat messages between two users in an SQLite table on top of AbstractTableHelper, which
 * runs the generic row queries and inserts while this class supplies the schema, the row mapping
 * and the content values. Write methods borrow a database from DatabaseHandler with "WRITE" and
 * release it by the returned key when done. removeMessages does not delete rows; it sets a deleted
 * flag, which the conversation and unread queries filter on. copyMessagesFromOldTable rebuilds an
 * existing table into the current schema.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;

import se.brisatra.quizkampen.act.game.QkMessage;

public class QkMessageTableHelper extends AbstractTableHelper<QkMessage> {

	// Table Name
	private static final String TABLE_MESSAGES = "qk_messages";
	private final String KEY_TO_ID = "to_id";
	private final String KEY_FROM_ID = "from_id";
	private final String KEY_TEXT = "text";
	private final String KEY_DATE_TIME = "datetime";
	/**
	 * Passed as the SQL LIMIT string, so getMessages returns at most the 30 newest messages of a
	 * conversation.
	 */
	private final String MESSAGE_LIMIT = "30";
  private final String KEY_IS_READ = "is_message_read";
  private final String KEY_IS_DELETED = "is_deleted";

	private String dateFormat;

	public QkMessageTableHelper() {
		super(TABLE_MESSAGES);
	}

	/**
	 * Counts only messages sent from userid2 to userid1 that are unread and not deleted; the limit
	 * "1" is enough because only existence matters, and a null result from the base query yields
	 * false.
	 */
	public boolean haveUnReadMessages(long userid1, long userid2,
			SQLiteOpenHelper dbHelper) {
		String query = "(" + KEY_TO_ID + "=? AND " + KEY_FROM_ID + "=?) AND " + KEY_IS_READ + "=0 AND " + KEY_IS_DELETED + "=0";
		String[] values = new String[] { String.valueOf(userid1),
				String.valueOf(userid2) };
		ArrayList<QkMessage> messages = getRowsWithQuery(dbHelper, query,
				values, null, "1");
		boolean haveUnreadMessages = false;
		if (messages != null) {
			if (messages.size() > 0) {
				haveUnreadMessages = true;
			} else {
				haveUnreadMessages = false;
			}
		}
		return haveUnreadMessages;
	}

	public QkMessage getLatestMessage(long userId, SQLiteOpenHelper dbHelper) {
		// Matches messages in either direction and orders by the datetime text column, so the
		// comparison is on the stored strings.
		String query = "(" + KEY_TO_ID + "=? OR " + KEY_FROM_ID + "=?)";
		String[] values = new String[] { String.valueOf(userId),
				String.valueOf(userId) };
		String orderBy = KEY_DATE_TIME + " DESC";
		return getFirstRowWithQuery(dbHelper, query, values, orderBy, "1");
	}

	public ArrayList<QkMessage> getMessages(long userid1, long userid2,
			SQLiteOpenHelper dbHelper) {
		// Selects both directions of the conversation, excluding deleted rows.
		String query = "((" + KEY_TO_ID + "=? AND " + KEY_FROM_ID + "=?) OR ("
				+ KEY_TO_ID + "=? AND " + KEY_FROM_ID + "=?)" + ") AND " + KEY_IS_DELETED + "=0";
		String[] values = new String[] { String.valueOf(userid1),
				String.valueOf(userid2), String.valueOf(userid2),
				String.valueOf(userid1) };
		String orderBy = KEY_DATE_TIME + " DESC";
		ArrayList<QkMessage> messages = getRowsWithQuery(dbHelper, query,
				values, orderBy, MESSAGE_LIMIT);
		if (messages != null) {
			// The query takes the newest rows first so the limit keeps the latest ones; reversing
			// then gives oldest first, e.g. 45 messages return the latest 30 in ascending time.
			Collections.reverse(messages);
		}
		return messages;
	}

	@Override
	protected QkMessage getRowObject(Cursor cursor) {
		String id = cursor.getString(cursor.getColumnIndex("id"));
		long toID = cursor.getLong(cursor.getColumnIndex(KEY_TO_ID));
		long fromID = cursor.getLong(cursor.getColumnIndex(KEY_FROM_ID));
		String dateString = cursor.getString(cursor
				.getColumnIndex(KEY_DATE_TIME));
		String text = cursor.getString(cursor.getColumnIndex(KEY_TEXT));
		// The read flag is stored as a number, and any value above zero counts as read.
		boolean isRead = cursor.getLong(cursor.getColumnIndex(KEY_IS_READ)) > 0;
		QkMessage message = new QkMessage(id, text, toID, fromID, dateString);
		message.setRead(isRead);
		return message;
	}

	/**
	 * Column order here is id, text, to_id, from_id, datetime, is_read, is_deleted; the positional
	 * INSERT in copyMessagesFromOldTable depends on it.
	 */
	private String generateCreateTableString(String tableName) {
		String CREATE_TABLE = "CREATE TABLE %s (%s TEXT PRIMARY KEY, %s TEXT, %s INTEGER, "
				+ "%s INTEGER, %s TEXT, %s BOOLEAN, %s BOOLEAN);";
		return String.format(CREATE_TABLE, tableName, "id", KEY_TEXT,
				KEY_TO_ID, KEY_FROM_ID, KEY_DATE_TIME, KEY_IS_READ, KEY_IS_DELETED);
	}
  
	/**
	 * Needs an existing table with id, text, to_id, from_id and datetime columns; steps run create
	 * temp, copy, drop old, rename, and the literals 1 and 0 mark every copied row read and not
	 * deleted.
	 */
	public void copyMessagesFromOldTable(SQLiteDatabase db) {
		String tableName = getTableName();
		String tempName = "MESSAGE_TEMP_TABLE";
		String createTableString = generateCreateTableString(tempName);
		db.execSQL(createTableString);
		String moveDataQuery = "INSERT INTO %s SELECT %s, %s, %s, %s, %s, 1, 0 FROM %s";
		moveDataQuery = String.format(moveDataQuery, tempName, "id",
				KEY_TEXT, KEY_TO_ID, KEY_FROM_ID, KEY_DATE_TIME, tableName);
		db.execSQL(moveDataQuery);
		String dropOldTableQuery = String.format("DROP TABLE %s", tableName);
		db.execSQL(dropOldTableQuery);
		String renameQuery = String.format("ALTER TABLE %s RENAME TO %s",
				tempName, tableName);
		db.execSQL(renameQuery);
	}

	@Override
	protected String getCreateTableString() {
		return generateCreateTableString(TABLE_MESSAGES);
	}

	@Override
	protected ContentValues getContentValuesUpdate(QkMessage message) {
		ContentValues values = new ContentValues();
		values.put(KEY_TO_ID, message.getToId());
		values.put(KEY_FROM_ID, message.getFromId());
		values.put(KEY_DATE_TIME, message.getSentDate());
		values.put(KEY_TEXT, message.getMessage());
		return values;
	}

	@Override
	protected ContentValues getContentValuesInsert(QkMessage message) {
		ContentValues values = getContentValuesUpdate(message);
		values.put("id", message.getStringId());
		values.put(KEY_IS_READ, message.isRead());
    // New rows always start as not deleted.
    values.put(KEY_IS_DELETED, "0");
		return values;
	}

	public void sethaveReadMessages(long userId, long opponentId,
			SQLiteOpenHelper dbHelper) {
		Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", dbHelper);
		SQLiteDatabase db = pair.second;
		// Marks both directions of the conversation read, including deleted rows.
		String query = "((" + KEY_TO_ID + "=? AND " + KEY_FROM_ID + "=?) OR ("
				+ KEY_TO_ID + "=? AND " + KEY_FROM_ID + "=?)" + ")";
		String userString = String.valueOf(userId);
		String opponentString = String.valueOf(opponentId);
		ContentValues values = new ContentValues();
		values.put(KEY_IS_READ, "1");
		db.update(getTableName(), values, query, new String[] { userString,
				opponentString, opponentString, userString });
		DatabaseHandler.closeDatabase(pair.first);
	}

	public boolean saveMessage(QkMessage message, SQLiteOpenHelper dbHelper) {
		Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", dbHelper);
		SQLiteDatabase db = pair.second;
		String[] queryValues = new String[] { message.getStringId() };
		String query = "id=?";
		// A message may already be stored under its second id, so both ids are matched.
		if (message.getRubyId() != null) {
			query += " OR id=?";
			queryValues = new String[] { message.getStringId(),
					"" + message.getRubyId() };
		}
		Cursor cursor = db.query(getTableName(), null, query, queryValues,
				null, null, null, null);
		boolean isUnread = false;
		if (cursor.moveToFirst()) {
			// Message already exists, check is unread
			isUnread = cursor.getLong(cursor.getColumnIndex(KEY_IS_READ)) <= 0;
		} else {
			// Message does not exist, add and set as unread
			isUnread = true;
			// Inserts through the already opened database rather than opening another.
			addRow(message, db, null);
		}
		cursor.close();
		DatabaseHandler.closeDatabase(pair.first);
		// True only for a new or unread stored row when the incoming message itself is unread;
		// e.g. a new unread message is inserted and returns true, while an existing row with
		// is_read 1 returns false.
		return isUnread && !message.isRead();
	}

  /**
   * Flags every message between the two users as deleted in both directions, without removing
   * rows.
   */
  public void removeMessages(long userId, long opponentId,
      SQLiteOpenHelper dbHelper) {
    Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", dbHelper);
    SQLiteDatabase db = pair.second;
    String query = "((" + KEY_TO_ID + "=? AND " + KEY_FROM_ID + "=?) OR ("
            + KEY_TO_ID + "=? AND " + KEY_FROM_ID + "=?)" + ")";
    String userString = String.valueOf(userId);
    String opponentString = String.valueOf(opponentId);
    ContentValues values = new ContentValues();
    values.put(KEY_IS_DELETED, "1");
    db.update(getTableName(), values, query, new String[] { userString,
        opponentString, opponentString, userString });
    DatabaseHandler.closeDatabase(pair.first);
  }
}
