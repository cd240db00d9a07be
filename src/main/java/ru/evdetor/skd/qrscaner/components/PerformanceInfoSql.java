/*
 * Maps PerformanceInfo objects to and from rows of the table that SupportSql picks for
 * PerformanceInfo.class. Values writes the columns in order: date, hall name, id, name. cursorTo
 * reads them back by the same positions 0 to 3, so both methods must follow the column order that
 * columns() returns.
 */
package ru.evdetor.skd.qrscaner.components;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Date;

import ru.evdetor.skd.qrscaner.service.common.components.complex.PerformanceInfo;

public class PerformanceInfoSql extends SupportSql {
  public PerformanceInfoSql(final Context context) {
    super(context, PerformanceInfo.class);
  }

  @Override public ContentValues Values(Row row) {
    PerformanceInfo pi = (PerformanceInfo) row;
    ContentValues values = new ContentValues();
    // The date is stored as epoch milliseconds and turned back into a Date in cursorTo.
    values.put(columns()[0], pi.dateTime.getTime());
    values.put(columns()[1], pi.hallName);
    // The id is written as a Long and read back with getInt.
    values.put(columns()[2], Long.valueOf(pi.id));
    values.put(columns()[3], pi.name);

    return values;
  }

  @Override protected PerformanceInfo cursorTo(Cursor cursor) {
    PerformanceInfo obj = new PerformanceInfo();
    obj.dateTime = new Date(cursor.getLong(0));
    obj.hallName = cursor.getString(1);
    obj.id = cursor.getInt(2);
    obj.name = cursor.getString(3);
    return obj;
  }
}
