/*
 * Maps annotated model classes onto SQLite tables through reflection and the Android SQLite API.
 * Each subclass's constructor records a column-name-to-field map for its concrete class, which
 * later drives both reading cursor rows into fields and building ContentValues for writes. Static
 * finders (getSingle, getCustom, getAll) open the database named by the class's DBTable annotation
 * and build one instance per row through a public Cursor constructor. save inserts or updates
 * depending on mObjectState. The nested SQLiteHelper singleton creates the tables listed in TABLES
 * from their annotations and, on a version change, adds any columns that are missing.
 */
package se.brisatra.quizkampen.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuizQuestion;

public abstract class
SQLiteModel extends GsonModel
{
    /**
     * Set to NEW by the no-argument constructor and to EXISTING by the Cursor constructor. save
     * reads it to choose between INSERT and UPDATE.
     */
    protected transient ObjectState mObjectState;

    public enum
    ObjectState {
        NEW,
        EXISTING
    }

    /**
     * Keyed by concrete class, then by column name. Every constructor call re-puts the same
     * entries, so the map grows once per class. Only fields declared directly on that class are
     * included, not inherited ones.
     */
    private static Map<Class<?>, Map<String, Field>>    sColumnFieldMap =   new HashMap<>();

    /**
     * Read at runtime by every static query and by the helper. dbName picks the database file and
     * dbTable is used verbatim in SQL. version is passed to getInstance, but the helper opens with
     * its own DB_VERSION.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface
    DBTable {
        String dbName();
        String dbTable();
        int version();
    }

    /**
     * An empty name, the default, means the Java field name is used as the column name, both in
     * SQL and as the sColumnFieldMap key.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface
    DBField {
        String name() default "";
        SQLiteFieldType fieldType();
    }

    /**
     * getPrimaryKeyField takes the first declared field carrying this. That field also needs
     * DBField, because getFieldName reads DBField to name it in WHERE clauses.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface
    PrimaryKey {

    }

    /**
     * Has effect only together with PrimaryKey. The create statement appends AUTOINCREMENT inside
     * the primary key branch, getContentValues leaves such a field out, and dbInsert writes the
     * new row id back into it.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface
    AutoIncrement {

    }

    /**
     * toString of these constants is written directly into CREATE TABLE and ALTER TABLE statements
     * as the column type.
     */
    public enum SQLiteFieldType {
        TEXT,
        INTEGER,
        REAL,
        BLOB
    }

    /**
     * Used for objects not yet in the database. It only registers the column map, which
     * getContentValues needs later.
     */
    protected
    SQLiteModel()
    {
        Field[] fields  =   getClass().getDeclaredFields();

        for(Field field : fields)
        {
            boolean accessible  =   field.isAccessible();
            field.setAccessible(true);

            DBField dbField =   field.getAnnotation(DBField.class);

            if(dbField == null)
            {
                field.setAccessible(accessible);
                continue;
            }

            // Created lazily so that a class with no DBField fields gets no entry at all.
            if(!sColumnFieldMap.containsKey(getClass()))
                sColumnFieldMap.put(getClass(), new HashMap<String, Field>());

            // Example: @DBField(fieldType = TEXT) String mTitle is keyed "mTitle", while
            // @DBField(name = "title", ...) is keyed "title".
            sColumnFieldMap.get(getClass()).put(dbField.name().isEmpty() ? field.getName() : dbField.name(),  field);
        }

        mObjectState    =   ObjectState.NEW;
    }

    /**
     * Subclasses must expose this as a public constructor, since getSingle and getCustom find it
     * with getConstructor(Cursor.class). The cursor must already be positioned on a row.
     */
    protected
    SQLiteModel(@NonNull Cursor cursor)
    {
        Field[] fields  =   getClass().getDeclaredFields();

        for(Field field : fields)
        {
            boolean accessible  =   field.isAccessible();
            field.setAccessible(true);

            DBField dbField =   field.getAnnotation(DBField.class);

            if(dbField == null)
            {
                field.setAccessible(accessible);
                continue;
            }

            if(!sColumnFieldMap.containsKey(getClass()))
                sColumnFieldMap.put(getClass(), new HashMap<String, Field>());

            sColumnFieldMap.get(getClass()).put(dbField.name().isEmpty() ? field.getName() : dbField.name(),  field);
        }

        // Column names returned by the query are matched to map keys, so the cursor may carry
        // extra columns that no field uses.
        for(int i = 0; i < cursor.getColumnCount(); i++)
        {
            String columnName   =   cursor.getColumnName(i);

            // Columns with no matching field are ignored.
            if(!sColumnFieldMap.get(getClass()).containsKey(columnName))
                continue;

            Field field     =   sColumnFieldMap.get(getClass()).get(columnName);
            Object value    =   null;

            boolean accessible  =   field.isAccessible();
            field.setAccessible(true);

            Class<?>    fieldClass  =   field.getType();

            // The conversion is chosen by the field's Java type, not by the declared
            // SQLiteFieldType. Booleans come from an integer column where 0 gives false and any
            // other value, for example 2, gives true.
            if(fieldClass.equals(String.class))                                         value = cursor.getString(i);
            else if(fieldClass.equals(int.class) || fieldClass.equals(Integer.class))   value = cursor.getInt(i);
            else if(fieldClass.equals(float.class) || fieldClass.equals(Float.class))   value = cursor.getFloat(i);
            else if(fieldClass.equals(double.class) || fieldClass.equals(Double.class)) value = cursor.getDouble(i);
            else if(fieldClass.equals(long.class) || fieldClass.equals(Long.class))     value = cursor.getLong(i);
            else if(fieldClass.equals(short.class) || fieldClass.equals(Short.class))   value = cursor.getShort(i);
            else if(fieldClass.equals(boolean.class) || fieldClass.equals(Boolean.class))     value = cursor.getInt(i) == 0 ? false : true;
            else {

                // Any other type is read as a BLOB and rebuilt with Java deserialization,
                // mirroring the ObjectOutputStream write in getContentValues. The stored class
                // must still be loadable and compatible, or a RuntimeException is thrown.
                try {
                    ByteArrayInputStream bis = new ByteArrayInputStream(cursor.getBlob(i));
                    ObjectInputStream ois = new ObjectInputStream(bis);

                    value = ois.readObject();

                } catch (ClassNotFoundException | IOException e) {
                    throw new RuntimeException("Failed to read Object for member", e);
                }
            }

            try {
                field.set(this, value);

            } catch (IllegalAccessException | IllegalArgumentException e) {

                throw new RuntimeException("Failed to set value for member", e);
            }

            field.setAccessible(accessible);
        }

        // Marks the object as loaded, so a later save issues an UPDATE keyed on its primary key.
        mObjectState    =   ObjectState.EXISTING;
    }

    /**
     * Returns null when no declared field has PrimaryKey. Only the class itself is searched, not
     * its superclasses.
     */
    private static @Nullable
    Field getPrimaryKeyField(@NonNull Class<? extends SQLiteModel> cls)
    {
        Field   pkField =   null;

        for(Field field : cls.getDeclaredFields())
        {
            if(field.isAnnotationPresent(PrimaryKey.class))
            {
                pkField =   field;
                break;
            }
        }

        return pkField;
    }

    /**
     * Returns null when no row matches. Otherwise it returns an instance built from the first
     * matching row only. The cursor is closed on every path, including the failure path.
     */
    public static <T extends SQLiteModel>
    T
    getSingle(@NonNull Context ctx, @NonNull Object id, @NonNull Class<T> cls)
    {
        T   ret     =   null;

        DBTable dbTable     =   cls.getAnnotation(DBTable.class);
        SQLiteDatabase db   =   SQLiteHelper.getInstance(ctx, dbTable.dbName(), dbTable.version()).getReadableDatabase();
        // The id is turned into text with String.valueOf and bound as a selection argument, so a
        // long 42 is sent as "42".
        Cursor cursor       =   db.query(dbTable.dbTable(), getColumns(cls), getFieldName(getPrimaryKeyField(cls)) + " = ?", new String[]{String.valueOf(id)}, null, null, null);

        if(!cursor.moveToFirst())
        {
            cursor.close();
            return ret;
        }

        try {
            // Reflection failures, including a missing public Cursor constructor, are rethrown
            // unchecked after the cursor is closed.
            ret     =   cls.getConstructor(Cursor.class).newInstance(cursor);

            cursor.close();

        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {

            cursor.close();
            throw new RuntimeException("Failed to instantiate Object", e);
        }

        return ret;
    }

    /**
     * Gives callers direct access to the same singleton helper the model uses, for example to run
     * raw statements.
     */
    public static
    <T extends SQLiteModel> SQLiteDatabase getWritableDatabase(Context context, Class<T> cls)
    {
        DBTable dbTable = cls.getAnnotation(DBTable.class);

        return SQLiteHelper.getInstance(context, dbTable.dbName(), dbTable.version()).getWritableDatabase();
    }

    public static
    <T extends SQLiteModel> SQLiteDatabase getReadableDatabase(Context context, Class<T> cls)
    {
        DBTable dbTable = cls.getAnnotation(DBTable.class);

        return SQLiteHelper.getInstance(context, dbTable.dbName(), dbTable.version()).getReadableDatabase();
    }

    /**
     * where is a raw SQL selection with no bound arguments, so any values must already be inside
     * the string. null selects every row. Rows come back in cursor order, one new instance per
     * row.
     */
    public static <T extends SQLiteModel>
    List<T>
    getCustom(@NonNull Context ctx, @Nullable String where, Class<T> cls)
    {
        List<T> ret =   new ArrayList<>();

        DBTable dbTable     =   cls.getAnnotation(DBTable.class);
        SQLiteDatabase db   =   SQLiteHelper.getInstance(ctx, dbTable.dbName(), dbTable.version()).getReadableDatabase();
        // getColumns lists only annotated columns, and these are exactly the names the Cursor
        // constructor looks up.
        Cursor cursor       =   db.query(dbTable.dbTable(), getColumns(cls), where, null, null, null, null);

        if(!cursor.moveToFirst())
        {
            cursor.close();
            return ret;
        }

        // The do/while form is used because moveToFirst has already placed the cursor on the first
        // row.
        do {

            try {
                ret.add(cls.getConstructor(Cursor.class).newInstance(cursor));

            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {

                cursor.close();
                throw new RuntimeException("Failed to instantiate Object", e);
            }

        }while(cursor.moveToNext());

        cursor.close();

        return ret;
    }

    public static <T extends SQLiteModel>
    List<T>
    getAll(@NonNull Context ctx, @NonNull Class<T> cls)
    {
        // A null selection makes getCustom fetch the whole table.
        return SQLiteModel.getCustom(ctx, null, cls);
    }

    private Field getPrimaryKeyField()
    {
        return getPrimaryKeyField(getClass());
    }

    /**
     * The row gets the values from getContentValues. With an AutoIncrement primary key, the row id
     * returned by insert is stored back into that field.
     */
    private void
    dbInsert(@NonNull Context ctx)
    {
        DBTable dbTable     =   getClass().getAnnotation(DBTable.class);
        SQLiteDatabase db   =   SQLiteHelper.getInstance(ctx, dbTable.dbName(), dbTable.version()).getWritableDatabase();

        try {
            // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails. The id is
            // boxed to Long before being assigned by reflection.
            Long id                 =   db.insert(dbTable.dbTable(), null, getContentValues());
            Field primaryKeyField   =   getPrimaryKeyField();

            // Without an auto-increment key there is nothing to write back, so the method returns.
            if(primaryKeyField != null && primaryKeyField.isAnnotationPresent(AutoIncrement.class))
            {
                boolean accessible  =   primaryKeyField.isAccessible();
                primaryKeyField.setAccessible(true);

                primaryKeyField.set(this, id);

                primaryKeyField.setAccessible(accessible);

            }else {
                return;
            }

        } catch (IllegalAccessException | IllegalArgumentException | IOException e) {

            db.close();
            throw new RuntimeException("Failed to insert to into database", e);
        }
    }
    
    /**
     * Rewrites the row whose primary key column equals this object's key value. If no row matches,
     * SQLite changes nothing and no error is raised.
     */
    private void
    dbUpdate(@NonNull Context ctx)
    {
        DBTable dbTable     =   getClass().getAnnotation(DBTable.class);
        SQLiteDatabase db   =   SQLiteHelper.getInstance(ctx, dbTable.dbName(), dbTable.version()).getWritableDatabase();

        try {
            Field primaryKeyField   =   getPrimaryKeyField();
            boolean accessible      =   primaryKeyField.isAccessible();
            primaryKeyField.setAccessible(true);

            Object idVal    =   primaryKeyField.get(this);

            // getContentValues leaves out an auto-increment primary key, so the key itself is
            // never rewritten. A plain primary key is written back with its current value.
            db.update(dbTable.dbTable(), getContentValues(), getFieldName(primaryKeyField) + " = ?", new String[]{String.valueOf(idVal)});

            primaryKeyField.setAccessible(accessible);

        } catch (IllegalAccessException | IllegalArgumentException | IOException e) {

            throw new RuntimeException("Failed to update row in database", e);
        }
    }
    
    /**
     * Requires a DBField annotation on the field, so it is only called on annotated fields.
     */
    private static String
    getFieldName(@NonNull Field field)
    {
        DBField dbField =   field.getAnnotation(DBField.class);

        String name =   dbField.name();

        if(name.length() <= 0)
        {
            name    =   field.getName();
        }

        return name;
    }
    
    /**
     * Builds the projection for queries. Names follow the same rule as the sColumnFieldMap keys,
     * so every returned column can be matched to a field.
     */
    private static String[]
    getColumns(@NonNull Class<?> cls)
    {
        List<String> columns     =   new ArrayList<>();

        // check all fields
        for(Field field : cls.getDeclaredFields())
        {
            boolean accessible  =   field.isAccessible();
            field.setAccessible(true);
            
            DBField dbField =   field.getAnnotation(DBField.class);
            
            if(dbField == null)
            {
                // this field is not a DB field, disregard
                field.setAccessible(accessible);
                continue;
            }
            
            columns.add(getFieldName(field));

            field.setAccessible(accessible);
        }

        String[]    ret     =   new String[columns.size()];
        ret                 =   columns.toArray(ret);

        return ret;
    }
    
    /**
     * Depends on sColumnFieldMap already holding this class, which both constructors ensure.
     * Exceptions propagate to dbInsert and dbUpdate, which wrap them.
     */
    private 
    ContentValues getContentValues() throws IllegalAccessException, IllegalArgumentException, IOException 
    {
        ContentValues values    =   new ContentValues();
        
        // Map iteration order does not matter, because ContentValues is keyed by column name.
        for(Map.Entry<String, Field> entry : sColumnFieldMap.get(getClass()).entrySet())
        {
            Field field     =   entry.getValue();
            boolean accessible  =   field.isAccessible();
            field.setAccessible(true);

            DBField dbField =   field.getAnnotation(DBField.class);

            // Auto-increment primary keys are left out so SQLite assigns the id on insert.
            if(dbField == null || (field.isAnnotationPresent(SQLiteModel.AutoIncrement.class) && field.isAnnotationPresent(SQLiteModel.PrimaryKey.class)))
            {
                field.setAccessible(accessible);
                continue;
            }

            String key  =   entry.getKey();
            Class<?>    fieldClass  =   field.getType();

            if(fieldClass.equals(String.class))
                values.put(key, field.get(this) != null ? field.get(this).toString() : null);

            else if(fieldClass.equals(int.class) || fieldClass.equals(Integer.class))
                values.put(key, (Integer) field.get(this));

            else if(fieldClass.equals(float.class) || fieldClass.equals(Float.class))
                values.put(key, (Float) field.get(this));

            else if(fieldClass.equals(double.class) || fieldClass.equals(Double.class))
                values.put(key, (Double) field.get(this));

            else if(fieldClass.equals(long.class) || fieldClass.equals(Long.class))
                values.put(key, (Long) field.get(this));

            else if(fieldClass.equals(short.class) || fieldClass.equals(Short.class))
                values.put(key, (Short) field.get(this));

            else if(fieldClass.equals(boolean.class) || fieldClass.equals(Boolean.class))
                values.put(key, (Boolean) field.get(this));

            else{

                // Types with no SQLite mapping are stored as Java-serialized bytes, so their
                // values must be Serializable for writeObject to succeed.
                ByteArrayOutputStream bytes =   new ByteArrayOutputStream();
                ObjectOutputStream os       =   new ObjectOutputStream(bytes);
                os.writeObject(field.get(this));

                values.put(key, bytes.toByteArray());
            }

            field.setAccessible(accessible);
        }

        return values;
    }

    /**
     * NEW leads to an INSERT and EXISTING to an UPDATE by primary key.
     */
    public void save(@NonNull Context ctx)
    {
        switch (mObjectState)
        {
            case NEW:
                dbInsert(ctx);
                break;
            case EXISTING:
                dbUpdate(ctx);
                break;
        }
    }

    /**
     * Passing true forces the UPDATE path even for an object built with the no-argument
     * constructor. The object's primary key must then identify an existing row for the change to
     * land.
     */
    public void save(@NonNull Context ctx, boolean overwriteExisting)
    {
        if(overwriteExisting)
            mObjectState    =   ObjectState.EXISTING;

        save(ctx);
    }

    /**
     * Opens one database for all models. getInstance keeps the first instance it creates, so the
     * name given on the first call applies to every later call.
     */
    public static class
    SQLiteHelper extends SQLiteOpenHelper
    {
        /**
         * Passed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade on an existing
         * database.
         */
        private static final int DB_VERSION         =   3;
        private static SQLiteHelper sInstance;

        /**
         * Only the classes listed here get tables from onCreate and column additions from
         * onUpgrade. A new model class must be added here for its table to exist.
         */
        private static final Class<?>[] TABLES      =   {
                                                            QkMonthlyQuiz.class,
                                                            QkMonthlyQuizQuestion.class,
                                                        };

        private static final int COL_NAME_INDEX    =   1;

        /**
         * Synchronized so that concurrent first calls do not create two helpers. The application
         * context is kept rather than the caller's context.
         */
        static synchronized SQLiteHelper getInstance(Context context, String name, int version)
        {
            if(sInstance == null)
                sInstance   =   new SQLiteHelper(context.getApplicationContext(), name, version);

            return sInstance;
        }

        private
        SQLiteHelper(@NonNull Context ctx, @NonNull String dbName, int version)
        {
            // The version argument is not forwarded here. DB_VERSION alone decides when onUpgrade
            // runs.
            super(ctx, dbName, null, DB_VERSION);
        }

        /**
         * Writes the current thread's stack at verbose level under the tag "STACK", one frame per
         * line.
         */
        private static void logStackTrace()
        {
            StringBuilder s =   new StringBuilder();

            for(StackTraceElement e : Thread.currentThread().getStackTrace())
                s.append(e + "\n");

            Log.v("STACK", s.toString());
        }

        private static String
        getCreateStatement(Class<?> cls)
        {
            DBTable dbTable             =   cls.getAnnotation(DBTable.class);
            StringBuilder sqlBuilder    =   new StringBuilder("CREATE TABLE IF NOT EXISTS " + dbTable.dbTable() + " (");

            // check all fields
            for(Field field : cls.getDeclaredFields())
            {
                boolean accessible  =   field.isAccessible();
                field.setAccessible(true);

                DBField dbField =   field.getAnnotation(DBField.class);

                if(dbField == null)
                {
                    // this field is not a DB field, disregard
                    field.setAccessible(accessible);
                    continue;
                }

                // Column order follows getDeclaredFields, which Java does not guarantee.
                sqlBuilder.append(SQLiteModel.getFieldName(field) + " " + dbField.fieldType().toString());

                if(field.isAnnotationPresent(PrimaryKey.class))
                {
                    sqlBuilder.append(" PRIMARY KEY");
                    sqlBuilder.append(field.isAnnotationPresent(AutoIncrement.class) ? " AUTOINCREMENT" : "");
                }

                // A comma is added after every column, and the final one is trimmed when the
                // statement is closed.
                sqlBuilder.append(",");

                field.setAccessible(accessible);
            }

            // remove the last comma
            String    sql     =   sqlBuilder.substring(0, sqlBuilder.length() - 1) + ");";

            return sql;
        }

        /**
         * Runs only when the database file is first created, and builds every table in TABLES.
         */
        @Override
        public void onCreate(@NonNull SQLiteDatabase db)
        {
            for(Class<?> cls : TABLES)
                create(db, cls);
        }

        /**
         * Creating first makes sure tables added to TABLES since the last version exist. Upgrading
         * then adds fields that are new to existing tables. Columns are never dropped or retyped.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            for(Class<?> cls : TABLES)
            {
                create(db, cls);
                upgrade(db, cls);
            }
        }

        private static void create(SQLiteDatabase database, Class<?> type)
        {
            String sql  =   getCreateStatement(type);
            database.execSQL(sql);
        }

        /**
         * Compares the table's current columns with the class's DBField fields and adds any that
         * are missing.
         */
        private static void upgrade(SQLiteDatabase database, Class<?> type)
        {
            DBTable dbTable =   type.getAnnotation(DBTable.class);

            List<String>    colNames        =   new ArrayList<>();
            Cursor cursor                   =   database.rawQuery("PRAGMA table_info(" + dbTable.dbTable() + ")", null);

            if(cursor.moveToFirst())
            {
                do {

                    colNames.add(cursor.getString(COL_NAME_INDEX));

                }while(cursor.moveToNext());

                cursor.close();

            } else {

                // table doesnt exist
                cursor.close();
                return;
            }

            // check all fields
            for(Field field : type.getDeclaredFields())
            {
                boolean accessible  =   field.isAccessible();
                field.setAccessible(true);

                DBField dbField =   field.getAnnotation(DBField.class);

                if(dbField == null)
                {
                    // this field is not a DB field, disregard
                    field.setAccessible(accessible);
                    continue;
                }

                // Matching uses the same names getFieldName gives in CREATE TABLE, so a renamed
                // DBField name shows up as a new column while the old column stays.
                if(!colNames.contains(SQLiteModel.getFieldName(field)))
                {
                    // this field is not present in the database, upgrade database and insert new column
                    StringBuilder sb    =   new StringBuilder();
                    // Added columns get only the type and no PRIMARY KEY or AUTOINCREMENT.
                    // Existing rows hold NULL in them.
                    sb.append("ALTER TABLE `" + dbTable.dbTable() + "` ADD COLUMN `" + SQLiteModel.getFieldName(field) + "` " + dbField.fieldType());

                    database.execSQL(sb.toString());
                }

                field.setAccessible(accessible);
            }
        }
    }

}
