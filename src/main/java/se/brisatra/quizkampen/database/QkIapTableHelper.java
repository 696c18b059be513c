/*
 * Stores in-app purchase records locally as rows of sku, item type, original JSON, signature and
 * user id, and rebuilds Purchase objects from them. Plain purchases are saved with user id left at
 * its default of 0. Gifts are saved with the receiving user's id and looked up by that id together
 * with the gift_premium sku. Most methods open a database with DatabaseHandler.getDatabase and
 * release it by the returned key, while getGift uses the helper's readable database directly.
 * updateTableFromGiftPremium moves rows from an older layout into this schema.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;

import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.billing.Purchase;

/**
 * Table helper for managing any local stored iap events
 */
public class QkIapTableHelper
{
	public static final String TABLE_IAP = "qk_iap";
	
	public static final String KEY_SKU = "iap_sku";
	public static final String KEY_ITEM_TYPE = "iap_itemType";
	public static final String KEY_JSON_DATA = "iap_jsonData";
	public static final String KEY_SIGNATURE = "iap_signature";
	public static final String KEY_USER_ID = "user_id";
	
	
	protected String getCreateTableString() 
	{
		// No column is a key, so the same purchase can be stored more than once, and clearPurchase
		// removes every copy that matches.
		return "CREATE TABLE IF NOT EXISTS " + TABLE_IAP +
				"(" +
					KEY_SKU + " TEXT DEFAULT NULL," +
					KEY_ITEM_TYPE + " TEXT DEFAULT NULL," +
					KEY_JSON_DATA + " TEXT DEFAULT NULL," +
					KEY_SIGNATURE + " TEXT DEFAULT NULL," +
					KEY_USER_ID + " INTEGER DEFAULT 0" +
				")";
	}
	
	/**
	 * IF NOT EXISTS makes this do nothing when the table is already present.
	 */
	public void createTable(SQLiteDatabase db)
	{
		String createTeableString = getCreateTableString();
		db.execSQL(createTeableString);
	}
	
	public void dropTable(SQLiteDatabase db)
	{
		// This is a plain DROP TABLE, so the table must exist for it to succeed.
		String dropOldTableQuery = String.format("DROP TABLE %s", TABLE_IAP);
		db.execSQL(dropOldTableQuery);
	}
	
	public void updateTableFromGiftPremium(SQLiteDatabase db)
	{
		//Move old rows to the new schema: the sku becomes gift_premium and the old id column moves to user_id
		String script = "ALTER TABLE %1$s RENAME TO %2$s;" +
				getCreateTableString() + ";" +
				"INSERT INTO %1$s(%3$s,%4$s,%5$s,%6$s,%7$s) SELECT 'gift_premium',%4$s,%5$s,%6$s,%8$s FROM %2$s;" +
				"DROP TABLE %2$s;";
		
		// The placeholders map as follows: %1$s is qk_iap, %2$s is iap_backup, %3$s to %7$s are
		// the five columns in order, and %8$s is the old id column, whose values land in user_id.
		script = String.format(script, TABLE_IAP, "iap_backup", KEY_SKU, KEY_ITEM_TYPE, KEY_JSON_DATA, KEY_SIGNATURE, KEY_USER_ID, 
				"id");
		
		try
		{
			// execSQL runs one statement per call, so the script is split on semicolons. The
			// create string contains none of its own, so this gives four commands (rename, create,
			// copy and drop), and Java's split drops the trailing empty piece.
			String[] commands = script.split(";");
			
			for(String command : commands)
				db.execSQL(command);
		}
		catch (Exception e)
		{
			// If any step throws, the current qk_iap is dropped and recreated empty, discarding
			// whatever rows it held.
			dropTable(db);
			createTable(db);
		}
	}
	
	public void insertPurchase(Purchase purchase, SQLiteOpenHelper dbHelper)
	{
		Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", dbHelper);
		SQLiteDatabase db = pair.second;
		
		ContentValues values = new ContentValues();
		// user_id is not set here, so the row takes the column default of 0.
		values.put(KEY_SKU, purchase.getSku());
		values.put(KEY_ITEM_TYPE, purchase.getItemType());
		values.put(KEY_JSON_DATA, purchase.getOriginalJson());
		values.put(KEY_SIGNATURE, purchase.getSignature());

		db.insert(TABLE_IAP, null, values);
        DatabaseHandler.closeDatabase(pair.first);
	}
	
	public void insertGift(long userId, Purchase purchase, SQLiteOpenHelper dbHelper)
	{
		Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", dbHelper);
		SQLiteDatabase db = pair.second;
		
		ContentValues values = new ContentValues();
		values.put(KEY_SKU, purchase.getSku());
		values.put(KEY_ITEM_TYPE, purchase.getItemType());
		values.put(KEY_JSON_DATA, purchase.getOriginalJson());
		values.put(KEY_SIGNATURE, purchase.getSignature());
		values.put(KEY_USER_ID, userId);
		
		db.insert(TABLE_IAP, null, values);
        DatabaseHandler.closeDatabase(pair.first);
	}

	public void clearPurchase(Purchase purchase, SQLiteOpenHelper dbHelper)
	{
		Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", dbHelper);
		SQLiteDatabase db = pair.second;
		
		// All four fields must match, so only rows identical to the given purchase are removed.
		String where = KEY_SKU + " =? AND " + KEY_ITEM_TYPE + "=? AND " + KEY_JSON_DATA + "=? AND " + KEY_SIGNATURE + " =?";
		String[] whereArgs = new String[]{purchase.getSku(), purchase.getItemType(), purchase.getOriginalJson(), purchase.getSignature()};
		
		db.delete(TABLE_IAP, where, whereArgs);
        DatabaseHandler.closeDatabase(pair.first);
	}
	
	public void clearGift(long userId, SQLiteOpenHelper dbHelper)
	{
		Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", dbHelper);
		SQLiteDatabase db = pair.second;
		
		// Deletes every gift_premium row for this user, whatever its JSON or signature.
		String where = KEY_USER_ID + "=? AND " + KEY_SKU + " =?";
		String[] whereArgs = new String[]{String.valueOf(userId), "gift_premium"};
		
		db.delete(TABLE_IAP, where, whereArgs);
        DatabaseHandler.closeDatabase(pair.first);
	}
	
	public boolean hasAnyPurchase(SQLiteOpenHelper dbHelper)
	{
		Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("READ", dbHelper);
		SQLiteDatabase db = pair.second;
		
		// No filter is applied, so this is true as soon as the table holds any row, gifts
		// included.
		Cursor c = db.query(TABLE_IAP, null, null, null, null, null, null, null);
		
		boolean hasGift = false;
		
		if(c.moveToFirst()) 
			hasGift = true;
		
		c.close();
        DatabaseHandler.closeDatabase(pair.first);

		return hasGift;
	}
	
	public boolean hasGift(long userId, SQLiteOpenHelper dbHelper)
	{
		Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("READ", dbHelper);
		SQLiteDatabase db = pair.second;
		
		String where = KEY_USER_ID + "=? AND " + KEY_SKU + " =?";
		String[] whereArgs = new String[]{String.valueOf(userId), "gift_premium"};
		
		Cursor c = db.query(TABLE_IAP, null, where, whereArgs, null, null, null, null);
		
		boolean hasGift = false;
		
		if(c.moveToFirst()) 
			hasGift = true;
		
		c.close();
        DatabaseHandler.closeDatabase(pair.first);

		return hasGift;
	}
	
	public Purchase getGift(long userId, SQLiteOpenHelper dbHelper)
	{
		// Opens and closes the helper's readable database directly instead of going through
		// DatabaseHandler.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String where = KEY_USER_ID + "=? AND " + KEY_SKU + " =?";
		String[] whereArgs = new String[]{String.valueOf(userId), "gift_premium"};
		
		Cursor c = db.query(TABLE_IAP, null, where, whereArgs, null, null, null, null);
		
		Purchase purchase = null;
		
		// Only the first matching row is read. If its JSON fails to parse, the exception is
		// printed and null is returned, just as when nothing matched.
		if(c.moveToFirst()) 
		{
			String itemType = c.getString(c.getColumnIndex(KEY_ITEM_TYPE));
			String jsonData = c.getString(c.getColumnIndex(KEY_JSON_DATA));
			String signature = c.getString(c.getColumnIndex(KEY_SIGNATURE));
			
			try { purchase = new Purchase(itemType, jsonData, signature); } 
			catch (JSONException e) { e.printStackTrace(); }
		}
		
		c.close();
		db.close();
		
		return purchase;
	}
	
	public ArrayList<Purchase> getPurchases(SQLiteOpenHelper dbHelper, String sku)
	{
		String where = KEY_SKU + " =?";
		String[] whereArgs = new String[]{sku};
		
		return getPurchases(dbHelper, where, whereArgs);
	}
	
	public ArrayList<Purchase> getAllCoinPurchases(SQLiteOpenHelper dbHelper)
	{
		// Builds one equality test per coin SKU, joined by OR. With three SKUs the clause is
		// "iap_sku =? OR iap_sku =? OR iap_sku =?", and whereArgs holds the three SKUs in the same
		// order.
		int size = QkIapHelper.COINS_BUNDLE_SKUS.size();
		StringBuilder sb = new StringBuilder();
		String[] whereArgs = new String[size];
		
		for(int i = 0; i < size; i++)
		{
			String sku = QkIapHelper.COINS_BUNDLE_SKUS.get(i);
			sb.append(KEY_SKU);
			
			if(i < (size - 1))
				sb.append(" =? OR ");
			else
				sb.append(" =?");
			
			whereArgs[i] = sku;
		}
		
		String where = sb.toString();
		
		return getPurchases(dbHelper, where, whereArgs);
	}
	
	public ArrayList<Purchase> getPurchases(SQLiteOpenHelper dbHelper, String where, String[] whereArgs)
	{
		Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("READ", dbHelper);
		SQLiteDatabase db = pair.second;
		
		Cursor c = db.query(TABLE_IAP, null, where, whereArgs, null, null, null, null);
		
		// Null when no row matches. Rows whose JSON fails to parse are skipped, so the list can
		// also come back empty.
		ArrayList<Purchase> purchases = null;
		
		if(c.moveToFirst()) 
		{
			purchases = new ArrayList<Purchase>();
			
			do
			{
				String itemType = c.getString(c.getColumnIndex(KEY_ITEM_TYPE));
				String jsonData = c.getString(c.getColumnIndex(KEY_JSON_DATA));
				String signature = c.getString(c.getColumnIndex(KEY_SIGNATURE));
				
				try
				{
					Purchase p = new Purchase(itemType, jsonData, signature);
					purchases.add(p);
				}
				catch (JSONException e)
				{ e.printStackTrace(); }
			}
			while(c.moveToNext());
		}
		
		c.close();
        DatabaseHandler.closeDatabase(pair.first);

		return purchases;
	}
}
