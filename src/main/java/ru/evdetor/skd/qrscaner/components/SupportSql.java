/*
 * Base class for table helpers that map a row class's public fields onto a SQLite table. The table
 * name is the class's lowercase simple name, the columns are the field names sorted
 * alphabetically, and "id" is the key column. Subclasses supply Values and cursorTo, which convert
 * between objects and rows by column position. The constructor opens a writable database through
 * Database, and callers must call close() when finished.
 */
package ru.evdetor.skd.qrscaner.components;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SupportSql
{
    private static final int BATCH_COUNT = 100;

    private Database dbHelper;
    protected SQLiteDatabase database;
    private Class clazz;
    private String[] columns;

    public SupportSql(Context ctx, Class clazz)
    {
        dbHelper = new Database(ctx);
        // open() does not depend on clazz, so it can run before clazz is assigned.
        open();
        this.clazz = clazz;
    }

    public void open()
    {
        database = dbHelper.getWritableDatabase();
    }

    public void close()
    {
        dbHelper.close();
    }

    public long add(Row value)
    {
        ContentValues values = Values(value);
        return database.insert(table(), null, values);
    }

    /**
     * Wraps all inserts in one transaction. It returns the list size, not a count of rows actually
     * inserted.
     */
    public long add(List<? extends Row> values)
    {
        database.beginTransaction();
        try {
            for (Row value : values) {
                ContentValues cv = Values(value);
                database.insert(table(), null, cv);
            }

            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }

        return values.size();
    }

    public boolean exist(int id)
    {
        boolean exist = true;
        // The id is concatenated into the where clause. count(1) yields exactly one row, so count
        // ends up as the number of matching rows.
        Cursor cursor = database.query(table(),new String[]{"count(1)"},"id="+id,null,null,null,null);

        cursor.moveToFirst();
        long count =0;
        while (!cursor.isAfterLast())
        {
            count=cursor.getLong(0);
            cursor.moveToNext();
        }

        cursor.close();

        return (count>0) ? exist : !exist;
    }


    /**
     * Returns the last matching row, or null if none matches. The cast to T is unchecked.
     */
    public <T extends Row> T get(long id)
    {
        Cursor cursor = database.query(table(), columns(), "id="+id, null, null, null, null);
        T o = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            o = (T) cursorTo(cursor);
            cursor.moveToNext();
        }

        cursor.close();

        return o;
    }

    public void add(Row[] values)
    {
        database.beginTransaction();
        for(Row value : values)
        {
            ContentValues cv = Values(value);
            database.insert(table(), null, cv);
        }

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void delete(Row value)
    {
        // id(value) reads the id field by reflection. If that read fails, the clause compares
        // against the text "null".
        database.delete(table(), id()+" = "+id(value), null);
    }

    public void clear()
    {
        // A null where clause deletes every row.
        database.delete(table(), null, null);
    }

    public List<Row> getAll()
    {
        List<Row> values = new ArrayList<Row>();

        Cursor cursor = database.query(table(), columns(), null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Row value = cursorTo(cursor);
            values.add(value);
            cursor.moveToNext();
        }

        cursor.close();
        return values;
    }

    public String table()
    {
        // For example, TicketInfoOffline maps to the table "ticketinfooffline".
        return clazz.getSimpleName().toLowerCase();
    }

    public String id()
    {
        return "id";
    }

    public String id(Row value)
    {
        return String.valueOf(get(value, id()));
    }

    public String[] columns()
    {
        // Cached on first use. Sorted by name, since subclasses address columns by this position
        // and getFields gives no fixed order.
        if(columns==null)
        {
            // getFields returns every public field, including inherited ones, so each of them
            // becomes a column.
            Field[] fields = clazz.getFields();
            columns = new String[fields.length];
            for(int i=0;i<fields.length; i++) columns[i] = fields[i].getName();
            Arrays.sort(columns);
        }

        return columns;
    }

    /**
     * Returns null, after printing the stack trace, when the field is missing or cannot be read.
     */
    public Object get(Object value, String column)
    {
        try {
            Field field = clazz.getField(column);
            return field.get(value);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives the field's type name, for example "java.lang.String", or "int" for a primitive.
     */
    public String getType(String column)
    {
        try {
            return clazz.getField(column).getType().getName();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return null;
    }

    protected abstract Row cursorTo(Cursor cursor);

    public void update(Row value)
    {
        ContentValues values = Values(value);
        // Matches the row by the value Row.get returns for the id column.
        database.update(table(), values, id()+"="+value.get(id()), null);
    }

    public abstract ContentValues Values(Row value);
}
