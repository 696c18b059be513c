/*
 * Provides generic per-table SQLite access: subclasses turn a cursor row into an object, turn an
 * object into ContentValues for insert or update, and supply the CREATE TABLE SQL, while this
 * class runs reads, inserts, upserts and deletes matched on the id column. Methods taking an
 * SQLiteOpenHelper get a pair from DatabaseHandler.getDatabase in "READ" or "WRITE" mode, use its
 * SQLiteDatabase, and pass its first element to DatabaseHandler.closeDatabase afterwards. Methods
 * taking an SQLiteDatabase open and close nothing, so the batch loops reuse one connection.
 * Optional merge values are laid over the subclass's values before each write.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;

/**
 * @brief This is the base class of table helper objects. The table helper objects contain
 * information on how to update each individual table.
 * <p/>
 * This class has helper methods to perform database updates based on a query
 */
public abstract class AbstractTableHelper<T extends QkDatabaseCompatible> {

	/**
	 * Column used by getIdQuery and saveRow; updateRow, removeRow and rowExists-style deletes
	 * write "id = ?" literally, so renaming this constant alone does not move those.
	 */
	protected final String KEY_ID = "id";

	/**
	 * Receives a cursor already positioned on a row and should read only that row, since
	 * getRowsWithQuery advances the cursor itself.
	 */
	protected abstract T getRowObject(Cursor cursor);

	/**
	 * Used only by addRow; entries in a non-null mergeWith replace same-named keys from here.
	 */
	protected abstract ContentValues getContentValuesInsert(T object);

	protected abstract ContentValues getContentValuesUpdate(T object);

	protected abstract String getCreateTableString();

	private String tableName;

	protected AbstractTableHelper(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Selection arguments are strings, so the numeric id is converted, e.g. 42 becomes "42".
	 */
	public T getRow(long id, SQLiteOpenHelper dbHelper) {
		String idString = String.valueOf(id);
		return getRow(idString, dbHelper);
	}

	private String getIdQuery() {
		return KEY_ID + "=?";
	}

	public T getRow(String id, SQLiteOpenHelper dbHelper) {
		String query = getIdQuery();
		String[] queryArguments = new String[]{id};

		return getFirstRowWithQuery(dbHelper, query, queryArguments);
	}

	public void saveAllRows(ArrayList<T> objects, SQLiteOpenHelper dbHelper) {
		saveAllRows(objects, dbHelper, null);
	}

	/**
	 * Inserts every row without checking whether its id already exists, unlike saveAllRows.
	 */
	protected void addAllRows(ArrayList<T> rows, SQLiteOpenHelper dbHelper,
			ContentValues mergeWith) {
		Pair<String, SQLiteDatabase> dbPair = DatabaseHandler.getDatabase("WRITE",
				dbHelper);
		SQLiteDatabase db = dbPair.second;

		for (T object : rows) {
			addRow(object, db, mergeWith);
		}
		DatabaseHandler.closeDatabase(dbPair.first);
	}

	/**
	 * Runs one existence query plus one insert or update per row, all on a single write
	 * connection.
	 */
	protected void saveAllRows(ArrayList<T> rows, SQLiteOpenHelper dbHelper,
			ContentValues mergeWith) {
		Pair<String, SQLiteDatabase> dbPair = DatabaseHandler.getDatabase("WRITE",
				dbHelper);
		SQLiteDatabase db = dbPair.second;

		for (T object : rows) {
			saveRow(object, db, mergeWith);
		}
		DatabaseHandler.closeDatabase(dbPair.first);

	}

	/**
	 * A null selection matches every row; the result is null, not empty, for an empty table.
	 */
	protected ArrayList<T> getAllRows(SQLiteOpenHelper dbHelper) {
		return getRowsWithQuery(dbHelper, null, null, null);
	}

	protected T getFirstRowWithQuery(SQLiteOpenHelper dbHelper,
			String query, String[] queryArguments, String orderBy, String limit) {
		Pair<String, SQLiteDatabase> dbPair = DatabaseHandler.getDatabase("READ",
				dbHelper);
		SQLiteDatabase db = dbPair.second;

		// Null columns selects all columns; without orderBy, which matching row comes first is not
		// defined by SQLite.
		Cursor cursor = db.query(tableName, null, query, queryArguments, null,
				null, orderBy, limit);
		T rowObject = null;
		// Returns null when no row matches.
		if (cursor.moveToFirst()) {
			rowObject = getRowObject(cursor);
		}
		cursor.close();
		DatabaseHandler.closeDatabase(dbPair.first);
		return rowObject;
	}

	protected T getFirstRowWithQuery(SQLiteOpenHelper dbHelper, String query,
			String[] queryArguments) {
		return getFirstRowWithQuery(dbHelper, query, queryArguments, null, null);
	}

	protected ArrayList<T> getRowsWithQuery(SQLiteOpenHelper dbHelper, String query,
			String[] queryArguments,
			String orderBy, String limit) {
		Pair<String, SQLiteDatabase> dbPair = DatabaseHandler.getDatabase("READ", dbHelper);
		SQLiteDatabase db = dbPair.second;

		Cursor cursor = db.query(tableName, null, query, queryArguments, null, null, orderBy,
				limit);
		// Stays null when nothing matches, so callers must check for null before iterating.
		ArrayList<T> rowList = null;
		if (cursor.moveToFirst()) {
			rowList = new ArrayList<T>();
			do {
				T rowObject = getRowObject(cursor);
				rowList.add(rowObject);
			} while (cursor.moveToNext());
		}
		cursor.close();
		DatabaseHandler.closeDatabase(dbPair.first);
		return rowList;
	}

	protected ArrayList<T> getRowsWithQuery(SQLiteOpenHelper dbHelper, String query,
			String[] queryArguments, String orderBy) {
		return getRowsWithQuery(dbHelper, query, queryArguments, orderBy, null);
	}

	/**
	 * No IF EXISTS clause, so execSQL throws if the table is absent.
	 */
	public void dropTable(SQLiteDatabase db) {
		String dropOldTableQuery = String.format("DROP TABLE %s", getTableName());
		db.execSQL(dropOldTableQuery);
	}

	public void createTable(SQLiteDatabase db) {
		final String CREATE_TABLE = getCreateTableString();
		db.execSQL(CREATE_TABLE);
	}


	protected void addRow(T rowObject, SQLiteDatabase db) {
		addRow(rowObject, db, null);
	}


	/**
	 * Merge values are applied after the subclass values, so for a shared key the merge value is
	 * written.
	 */
	protected void addRow(T rowObject, SQLiteDatabase db, ContentValues mergeWith) {
		ContentValues values = getContentValuesInsert(rowObject);
		mergeContentValues(values, mergeWith);
		db.insert(getTableName(), null, values);
	}

	protected void mergeContentValues(ContentValues values, ContentValues appendValues) {
		if (appendValues != null) {
			// putAll overwrites existing keys: values {a=1} with appendValues {a=2, b=3} becomes
			// {a=2, b=3}.
			values.putAll(appendValues);
		}
	}

	public int updateRow(T object, SQLiteDatabase db, ContentValues mergeContentValues) {
		ContentValues values = getContentValuesUpdate(object);
		mergeContentValues(values, mergeContentValues);

		// Returns the number of rows changed, 0 when no row has this id.
		int nRows = db.update(getTableName(), values, "id = ?",
				new String[]{object.getStringId()});
		return nRows;
	}

	public String getTableName() {
		return tableName;
	}

	public void removeRow(T rowObject, SQLiteOpenHelper dbHelper) {
		Pair<String, SQLiteDatabase> dbPair = DatabaseHandler.getDatabase("WRITE",
				dbHelper);
		SQLiteDatabase db = dbPair.second;

		db.delete(getTableName(), "id = ?", new String[]{rowObject.getStringId()});
		DatabaseHandler.closeDatabase(dbPair.first);
	}

	public void removeAllRows(SQLiteOpenHelper dbHelper) {
		Pair<String, SQLiteDatabase> dbPair = DatabaseHandler.getDatabase("WRITE",
				dbHelper);
		SQLiteDatabase db = dbPair.second;

		// A null where clause deletes every row but leaves the table in place.
		db.delete(getTableName(), null, null);
		DatabaseHandler.closeDatabase(dbPair.first);
	}

	/**
	 * Upsert done as query then insert or update; returns true when the row was inserted, false
	 * when an existing row was updated.
	 */
	protected boolean saveRow(T rowObject, SQLiteDatabase db, ContentValues mergeContentValues) {
		String[] queryArguments = new String[]{rowObject.getStringId()};
		String query = KEY_ID + "=?";
		Cursor cursor = db.query(tableName, null, query, queryArguments, null, null, null,
				null);

		boolean firstTimeSaving = true;
		// Any matching row, even if several share the id, leads to an update of all of them.
		if (cursor.moveToFirst()) {
			updateRow(rowObject, db, mergeContentValues);
			firstTimeSaving = false;
		} else {
			addRow(rowObject, db, mergeContentValues);
		}
		cursor.close();
		return firstTimeSaving;
	}

	public boolean saveRow(T rowObject, SQLiteOpenHelper dbHelper) {
		return saveRow(rowObject, dbHelper, null);
	}

	/**
	 * Wraps the SQLiteDatabase overload with its own write connection for a single row.
	 */
	protected boolean saveRow(T rowObject, SQLiteOpenHelper dbHelper, ContentValues merge) {
		Pair<String, SQLiteDatabase> dbPair = DatabaseHandler.getDatabase("WRITE",
				dbHelper);
		SQLiteDatabase db = dbPair.second;

		boolean firstTimeSaving = saveRow(rowObject, db, merge);
		DatabaseHandler.closeDatabase(dbPair.first);
		return firstTimeSaving;
	}

	public boolean rowExists(long longId, SQLiteOpenHelper dbHelper) {
		String objectId = String.valueOf(longId);
		return rowExists(objectId, dbHelper);
	}

	public boolean rowExists(String stringId, SQLiteOpenHelper dbHelper) {
		Pair<String, SQLiteDatabase> dbPair = DatabaseHandler.getDatabase("READ", dbHelper);
		SQLiteDatabase db = dbPair.second;

		String query = getIdQuery();
		String[] queryArguments = new String[]{stringId};
		Cursor cursor = db.query(tableName, null, query, queryArguments, null, null, null,
				null);

		boolean exists = false;
		// The row exists when the id query yields at least one result.
		if (cursor.moveToFirst()) {
			exists = true;
		}

		cursor.close();
		DatabaseHandler.closeDatabase(dbPair.first);
		return exists;
	}
}
