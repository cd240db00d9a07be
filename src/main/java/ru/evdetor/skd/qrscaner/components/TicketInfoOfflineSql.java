/*
 * Stores and loads TicketInfoOffline rows through SupportSql, addressing each field by its index
 * in the sorted column list. It also adds lookup by barcode and a row count.
 */
package ru.evdetor.skd.qrscaner.components;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import ru.evdetor.skd.qrscaner.service.common.components.complex.TicketInfoOffline;
import ru.evdetor.skd.qrscaner.service.common.components.emuns.TicketState;

public class TicketInfoOfflineSql extends SupportSql
{
    public TicketInfoOfflineSql(Context ctx)
    {
        super(ctx, TicketInfoOffline.class);
    }

    @Override
    public ContentValues Values(Row value)
    {
        TicketInfoOffline v = (TicketInfoOffline) value;
        ContentValues values = new ContentValues();
        // Indexes 0 to 7 assume the sorted field names barcode, id, line, passed, place,
        // sectionName, state and z0_perf_id. Adding a public field to TicketInfoOffline would
        // shift these positions.
        values.put(columns()[0], v.barcode);
        values.put(columns()[1], v.id);
        values.put(columns()[2], v.line);
        // Stored by SQLite as 1 or 0, which is why cursorTo compares getInt(3) with 1.
        values.put(columns()[3], Boolean.valueOf(v.passed));
        values.put(columns()[4], v.place);
        values.put(columns()[5], v.sectionName);
        // The enum is stored by its name and matched back by name in cursorTo.
        values.put(columns()[6], v.state.name());
        values.put(columns()[7], Long.valueOf(v.z0_perf_id));

        return values;
    }

    @Override
    protected TicketInfoOffline cursorTo(Cursor cursor)
    {
        TicketInfoOffline value = new TicketInfoOffline();
        value.barcode=cursor.getString(0);
        value.id=cursor.getInt(1);
        value.line=cursor.getString(2);
        value.passed = cursor.getInt(3)==1;
        value.place=cursor.getString(4);
        value.sectionName=cursor.getString(5);
        // If the stored name matches no constant, state stays null.
        for (TicketState state : TicketState.class.getEnumConstants())
        {
            if(state.name().equals(cursor.getString(6)))
            {
                value.state=state;
            }
        }

        value.z0_perf_id=cursor.getInt(7);
        return value;
    }

    public TicketInfoOffline get(String barcode)
    {
        // The barcode is trimmed and bound as a parameter. If several rows match, only the first
        // is returned; if none match, the result is null.
        Cursor cursor = database.query(table(), columns(), "barcode=?", new String[]{barcode.trim()}, null, null, null);
        TicketInfoOffline value = null;
        if(cursor.getCount()>0)
        {
            cursor.moveToNext();
            value = cursorTo(cursor);
        }

        cursor.close();

        return value;
    }

    public int total()
    {
        // The count(1) query returns a single row holding the number of stored tickets.
        Cursor cursor = database.query(table(), new String[]{"count(1)"}, null, null, null, null, null);
        int value = 0;
        if(cursor.getCount()>0)
        {
            cursor.moveToNext();
            value = cursor.getInt(0);
        }

        cursor.close();

        return value;
    }
}
