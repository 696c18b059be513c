/*
 * Keeps a table of friend pairs, each row linking an owner id to a friend's id, and maps rows to
 * FriendRelation objects through the AbstractTableHelper hooks. getFriends joins the pairs with
 * qk_users to build User objects sorted by name, including each friend's show_gift flag. saveRow
 * updates a row matching both columns or inserts a new one, and removeRow deletes by both columns.
 * getFriends and removeRow get their database from DatabaseHandler, while updateRow and saveRow
 * use one the caller passes in.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;

import se.brisatra.quizkampen.models.User;

/**
 * Table helper for managing friends and NOT friends database table
 */
public class QkFriendsTableHelper extends AbstractTableHelper<FriendRelation>
{	
	private static final String TABLE_FRIENDS = "qk_friends";
	private final String KEY_FRIEND_ID = "friend_id";
	
	public QkFriendsTableHelper()
	{
		super(TABLE_FRIENDS);
	}
	
	/**Retrieves all friends of user identified by id
	 * @param id The id of the user whose friends will be returned
	 * @param dbHelper -the database helper to use
	 * @return Returns an arraylist of friends
	 */
	public ArrayList<User> getFriends(long id, SQLiteOpenHelper dbHelper)
	{
		// f.id is the owner column matched against the id argument. Friends with no qk_users row
		// drop out of the inner join.
		String getFriendsQuery = "SELECT f." + KEY_FRIEND_ID + ", u.name, u.avatar_code, u.show_gift" +
				" FROM qk_users u INNER JOIN " + TABLE_FRIENDS + " f ON u.id=f." + KEY_FRIEND_ID +
				" WHERE f.id=? ORDER BY name";
		String[] values = new String[]{String.valueOf(id)};
		
		Pair<String, SQLiteDatabase> db = DatabaseHandler.getDatabase("READ", dbHelper);
		Cursor c = db.second.rawQuery(getFriendsQuery, values);
		// Left null when no rows match, so callers receive null instead of an empty list.
		ArrayList<User> friends = null;
		
		if(c.moveToFirst())
		{
			friends = new ArrayList<User>();
			
			do
			{
				long userId = c.getLong(c.getColumnIndex(KEY_FRIEND_ID));
				String name = c.getString(c.getColumnIndex("name"));
				String avatar = c.getString(c.getColumnIndex("avatar_code"));
				// Only values above zero count as true: 1 gives true, and 0 or a negative value
				// gives false.
				boolean showGift = c.getInt(c.getColumnIndex("show_gift")) > 0;
				
				User friend = new User(userId, name, avatar, null);
				friend.setShowGift(showGift);
				
				friends.add(friend);
			}
			while(c.moveToNext());
		}
		
		c.close();
		DatabaseHandler.closeDatabase(db.first);
		db.second.close();
		
		return friends;
	}
	
	@Override
	protected FriendRelation getRowObject(Cursor c)
	{
		long id = c.getLong(c.getColumnIndex("id"));
		long friendId = c.getLong(c.getColumnIndex(KEY_FRIEND_ID));
		return new FriendRelation(id, friendId);
	}

	@Override
	protected String getCreateTableString() 
	{
		// Without IF NOT EXISTS, this must run only while qk_friends is absent. Neither column is
		// unique, so saveRow checks for the pair before inserting.
		String createString = "CREATE TABLE " + TABLE_FRIENDS + 
				"(" +
				"id INTEGER," +
				KEY_FRIEND_ID + " INTEGER" +
				")";
		return createString;
	}

	@Override
	protected ContentValues getContentValuesUpdate(FriendRelation gameInvite) 
	{
		ContentValues values = new ContentValues();
		// Only the friend id is in the update values; getContentValuesInsert adds the owner id.
		values.put(KEY_FRIEND_ID, gameInvite.getFriend_id());
		
		return values;
	}

	@Override
	protected ContentValues getContentValuesInsert(FriendRelation gameInvite) 
	{
		ContentValues values = getContentValuesUpdate(gameInvite);
		values.put("id", gameInvite.getId());
		
		return values;
	}
	
	@Override
	public int updateRow(FriendRelation row, SQLiteDatabase db, ContentValues cv)
	{
		ContentValues values = getContentValuesUpdate(row);
		mergeContentValues(values, cv);	

		int nRows = db.update(getTableName(), values, "id=? AND " + KEY_FRIEND_ID + "=?", new String[]{String.valueOf(row.getId()), String.valueOf(row.getFriend_id())});
		
		return nRows;
	}
	
	@Override
	protected boolean saveRow(FriendRelation row, SQLiteDatabase db, ContentValues cv)
	{
		Cursor c = db.query(TABLE_FRIENDS, null, "id=? AND " + KEY_FRIEND_ID + "=?",
				new String[]{String.valueOf(row.getId()), String.valueOf(row.getFriend_id())}, null, null, null, null);
		
		// Set to true only when the pair was absent and addRow inserted it; an existing pair is
		// updated and false is returned.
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
	public void removeRow(FriendRelation fr, SQLiteOpenHelper dbHelper)
	{
		Pair<String,SQLiteDatabase> db = DatabaseHandler.getDatabase("WRITE", dbHelper);
		String query = "id = ? AND " + KEY_FRIEND_ID + "=?";
		String[] values = new String[]{String.valueOf(fr.getId()), String.valueOf(fr.getFriend_id())};
		db.second.delete(getTableName(), query, values);
		DatabaseHandler.closeDatabase(db.first);
	}
}
