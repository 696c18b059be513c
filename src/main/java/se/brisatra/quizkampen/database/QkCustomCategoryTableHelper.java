/*
 * Stores user-made quiz categories, passing the name and colour text through FeoCryptHelper under
 * a key built from each row's id, and rebuilds QkCategory objects by decrypting with that same
 * key. getCategoryWithId looks in this table first and falls back to
 * QkCategory.fromPredefinedWithId when nothing matches. saveCategories reads every stored row
 * inside one transaction, sorts the incoming list into updates and inserts, and writes them before
 * committing.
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

import org.jetbrains.annotations.Contract;

import se.brisatra.quizkampen.helpers.FeoCryptHelper;
import se.brisatra.quizkampen.models.QkCategory;

class QkCustomCategoryTableHelper extends AbstractTableHelper<QkCategory>
{	
	private static final String CUSTOM_CATEGORIES_TABLE_NAME = "qk_custom_categories";
	private static final String TABLE_KEY_CATEGORY_NAME = "KEY_CATEGORY_NAME";
	private static final String TABLE_KEY_CATEGORY_COLOR = "KEY_CATEGORY_COLOR";

	protected QkCustomCategoryTableHelper()
	{
		super(CUSTOM_CATEGORIES_TABLE_NAME);
	}

	@Override
	protected QkCategory getRowObject(@NonNull Cursor c)
	{
		long id = c.getLong(c.getColumnIndex("id"));
		// getRowObject and getContentValuesUpdate both derive the key with getKey(id), so the two
		// must stay in step for the stored text to decode.
		String key = getKey(id);
		
		return new QkCategory(id,
				FeoCryptHelper.decrypt(c.getString(c.getColumnIndex(TABLE_KEY_CATEGORY_NAME)), key),
				FeoCryptHelper.decrypt(c.getString(c.getColumnIndex(TABLE_KEY_CATEGORY_COLOR)), key));
	}

	@Override
	protected ContentValues getContentValuesUpdate(@NonNull QkCategory object)
	{
		ContentValues ret = new ContentValues();
		long id = object.getId();
		String key = getKey(id);

		ret.put(TABLE_KEY_CATEGORY_NAME, FeoCryptHelper.encrypt(object.getName(null), key));
		ret.put(TABLE_KEY_CATEGORY_COLOR, FeoCryptHelper.encrypt(object.getColorAsString(), key));

		return ret;
	}

	@Override
	protected ContentValues getContentValuesInsert(@NonNull QkCategory object)
	{
		ContentValues ret = getContentValuesUpdate(object);
		// The id is stored as a string to fit the TEXT id column.
		ret.put("id", String.valueOf(object.getId()));
		
		return ret;
	}

	@Override
	protected String getCreateTableString()
	{
		// The id is a TEXT primary key, so each category id can appear at most once in the table.
		return "CREATE TABLE IF NOT EXISTS " + CUSTOM_CATEGORIES_TABLE_NAME + " ( "
				+ "id TEXT PRIMARY KEY ASC ON CONFLICT IGNORE, "
				+ TABLE_KEY_CATEGORY_NAME 				+ " TEXT, "
				+ TABLE_KEY_CATEGORY_COLOR 				+ " TEXT"
				+ " ) ";
	}
	
	/**Key used to encrypt category details*/
	private String getKey(long id)
	{
		// For id 42 this yields "var42la", so each id gets its own key.
		return "var" + id + "la";
	}
	
	@Contract(pure = true)
	public QkCategory getCategoryWithId(@NonNull Context context, @NonNull SQLiteOpenHelper helper, long id)
	{
		String[] args = new String[]{String.valueOf(id)};
		QkCategory category = getFirstRowWithQuery(helper, "id=?", args);
		
		//Not found in custom, try predefined
		if(category == null)
			category = QkCategory.fromPredefinedWithId(context, id);
		
		return category;
	}
	
	public void saveCategories(SQLiteOpenHelper helper, List<QkCategory> categories)
	{
      	Pair<String, SQLiteDatabase> pdb = DatabaseHandler.getDatabase("WRITE", helper);
        SQLiteDatabase db = pdb.second;

        try
		{
			// Reading and writing share this transaction. endTransaction in the finally block
			// commits only if setTransactionSuccessful was reached; otherwise it rolls back every
			// change.
			db.beginTransaction();

			//Get current categories from database
			Cursor c = db.query(getTableName(), null, null, null, null, null, null, null);
			
			ArrayList<QkCategory> currentCategories = new ArrayList<>();
			
			if(c.moveToFirst())
			{	
				do
				{
					QkCategory category = getRowObject(c);
					currentCategories.add(category);
				} while(c.moveToNext());
			}
			
			c.close();
			
			//Iterate updated categories and sort update/insert collections
			List<QkCategory> categoriesToInsert = new ArrayList<>();
			List<QkCategory> categoriesToUpdate = new ArrayList<>();
			
			for(QkCategory q : categories)
			{
				boolean shouldInsert = true;
				
				for(QkCategory d : currentCategories)
				{
					// An incoming category is kept out of the insert list only when a stored row
					// has the same id and valueEquals is false; it is then queued for update if
					// equals is also false. For example, a stored id 7 and an incoming id 7 where
					// both checks are false go to updates, while an incoming id 9 with no stored
					// match goes to inserts.
					if(d.getId() == q.getId() && !d.valueEquals(q))
					{
						shouldInsert = false;

						if(!d.equals(q))
							categoriesToUpdate.add(q);
					}
				}
				
				if(shouldInsert)
					categoriesToInsert.add(q);
			}
			
			for(QkCategory q : categoriesToUpdate)
			{
				ContentValues v = getContentValuesUpdate(q);
				db.updateWithOnConflict(getTableName(), v, "id = ?", new String[]{q.getStringId()}, 5);
			}
			
			for(QkCategory q : categoriesToInsert)
			{
				ContentValues v = getContentValuesInsert(q);
				db.insertWithOnConflict(getTableName(), null, v, 5);
			}

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

        DatabaseHandler.closeDatabase(pdb.first);
	}
}
