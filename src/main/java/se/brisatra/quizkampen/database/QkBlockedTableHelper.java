/*
 * Keeps a table of block pairs, each row linking an owner id to a blocked user id, and maps those
 * rows to BlockedRelation objects through the AbstractTableHelper hooks. getBlockedUsers joins the
 * pairs with qk_users to build User objects sorted by name. saveRow looks for a row matching both
 * columns and then either updates it or inserts a new one, while removeRow deletes by both
 * columns. getBlockedUsers and removeRow get their database from DatabaseHandler.getDatabase and
 * hand the returned key back to closeDatabase. updateRow and saveRow work on a database the caller
 * has already opened.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.settings.BlockedRelation;
import se.brisatra.quizkampen.models.User;

/**
 * Table helper for managing blocked user database table
 */
public class QkBlockedTableHelper extends AbstractTableHelper<BlockedRelation>
{	
	private static final String TABLE_BLOCKED_USERS = "qk_blocked_users";
	private final String KEY_BLOCKED_USER_ID = "blocked_user_id";
	
	public QkBlockedTableHelper()
	{
		super(TABLE_BLOCKED_USERS);
	}
	
	/**Retrieves all blocked by user identified by id
	 * @param id The id of the user whose blocked users will be returned
	 * @param dbHelper -the database helper to use
	 * @return Returns an arraylist of blocked users
	 */
	public ArrayList<User> getBlockedUsers(long id, SQLiteOpenHelper dbHelper)
	{
		// The id argument is matched against f.id, the owner column, and each result row carries
		// the blocked user's id with the name and avatar from qk_users. Pairs whose blocked id has
		// no qk_users row drop out of the inner join.
		String getFriendsQuery = "SELECT f." + KEY_BLOCKED_USER_ID + ", u.name, u.avatar_code" +
				" FROM qk_users u INNER JOIN " + TABLE_BLOCKED_USERS + " f ON u.id=f." + KEY_BLOCKED_USER_ID +
				" WHERE f.id=? ORDER BY name";
		String[] values = new String[]{String.valueOf(id)};
		
		Pair<String, SQLiteDatabase> db = DatabaseHandler.getDatabase("READ", dbHelper);
		Cursor c = db.second.rawQuery(getFriendsQuery, values);
		// Stays null when the query returns no rows, so callers get null rather than an empty
		// list.
		ArrayList<User> friends = null;
		
		if(c.moveToFirst())
		{
			friends = new ArrayList<User>();
			
			do
			{
				long userId = c.getLong(c.getColumnIndex(KEY_BLOCKED_USER_ID));
				String name = c.getString(c.getColumnIndex("name"));
				String avatar = c.getString(c.getColumnIndex("avatar_code"));
				User friend = new User(userId, name, avatar, null);
				
				friends.add(friend);
			}
			while(c.moveToNext());
		}
		
		c.close();
		DatabaseHandler.closeDatabase(db.first);
		
		return friends;
	}
	
	@Override
	protected BlockedRelation getRowObject(Cursor c)
	{
		long id = c.getLong(c.getColumnIndex("id"));
		long blockedUserId = c.getLong(c.getColumnIndex(KEY_BLOCKED_USER_ID));
		return new BlockedRelation(id, blockedUserId);
	}

	@Override
	protected String getCreateTableString() 
	{
		// Neither column is a key or unique, so the schema allows a pair to be stored twice;
		// saveRow looks for the pair before inserting.
		String createString = "CREATE TABLE IF NOT EXISTS " + TABLE_BLOCKED_USERS + 
				"(" +
				"id INTEGER," +
				KEY_BLOCKED_USER_ID + " INTEGER" +
				")";
		return createString;
	}

	@Override
	protected ContentValues getContentValuesUpdate(BlockedRelation gameInvite) 
	{
		ContentValues values = new ContentValues();
		// Only the blocked id goes into the update values; getContentValuesInsert adds the owner
		// id for inserts.
		values.put(KEY_BLOCKED_USER_ID, gameInvite.getBlocked_User_Id());
		
		return values;
	}

	@Override
	protected ContentValues getContentValuesInsert(BlockedRelation gameInvite)
	{
		ContentValues values = getContentValuesUpdate(gameInvite);
		values.put("id", gameInvite.getId());
		
		return values;
	}
	
	@Override
	public int updateRow(BlockedRelation row, SQLiteDatabase db, ContentValues cv)
	{
		ContentValues values = getContentValuesUpdate(row);
		mergeContentValues(values, cv);	

		// Both columns form the match, so only rows of this exact pair are touched, and the
		// blocked id written is the same one matched.
		int nRows = db.update(getTableName(), values, "id=? AND " + KEY_BLOCKED_USER_ID + "=?",
				new String[]{String.valueOf(row.getId()), String.valueOf(row.getBlocked_User_Id())});
		
		return nRows;
	}
	
	@Override
	protected boolean saveRow(BlockedRelation row, SQLiteDatabase db, ContentValues cv)
	{
		Cursor c = db.query(TABLE_BLOCKED_USERS, null, 
				"id=? AND " + KEY_BLOCKED_USER_ID + "=?",
				new String[]{String.valueOf(row.getId()), String.valueOf(row.getBlocked_User_Id())}, 
				null, null, null, null);
		
		// Set to true only when the pair was missing and addRow ran; for an existing pair the row
		// is updated and false is returned.
		boolean added = false;
		
		if(c.moveToFirst())
			updateRow(row, db, cv);
		else
		{
			addRow(row, db, cv);
			added = true;
		}
		
		c.close();
		return added;
	}

	@Override
	public void removeRow(BlockedRelation fr, SQLiteOpenHelper dbHelper)
	{
		// Opens its own write database, unlike updateRow and saveRow, which use the one passed in.
		Pair<String,SQLiteDatabase> db = DatabaseHandler.getDatabase("WRITE", dbHelper);
		String query = "id=? AND " + KEY_BLOCKED_USER_ID + "=?";
		String[] values = new String[]{String.valueOf(fr.getId()), String.valueOf(fr.getBlocked_User_Id())};
		db.second.delete(getTableName(), query, values);
		DatabaseHandler.closeDatabase(db.first);
	}
}
