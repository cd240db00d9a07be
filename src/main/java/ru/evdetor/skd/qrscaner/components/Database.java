/*
 * A SQLiteOpenHelper whose database name, version and schema script are read from the
 * SQL.properties asset. init must run before any instance is built. Otherwise NAME stays null and
 * VER stays 0, and SQLiteOpenHelper rejects a version below 1. The loaded properties are static
 * and shared by every instance.
 */
package ru.evdetor.skd.qrscaner.components;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Database extends SQLiteOpenHelper {
  private static String NAME;
  private static int VER;
  private static Properties sql = new Properties();

  /**
   * Инициализация класса работы с базой данных.
   * <p/>
   * Получает параметры базы данных.
   *
   * @param ctx - контекст
   */
  public static void init(Context ctx) {
    try (InputStream in = ctx.getAssets().open("SQL.properties")) {
      sql.load(in);
      NAME = sql.getProperty("[tickets].name");
      // A missing or non-numeric version entry makes parseInt throw NumberFormatException, which
      // this catch does not handle.
      VER = Integer.parseInt(sql.getProperty("[tickets].ver"));
    } catch (IOException e) {
      Log.e("SQLite", e.getMessage() != null ? e.getMessage() : "null");
    }
  }

  public Database(final Context context) {
    super(context, NAME, null, VER);
  }

  @Override public void onCreate(final SQLiteDatabase db) {
    // The script is split on ';' because execSQL runs one statement per call. An empty piece after
    // a trailing ';' would also be passed to execSQL.
    for (String query : sql.getProperty("[tickets].create").split(";")) {
      db.execSQL(query);
    }
  }

  @Override public void onUpgrade(final SQLiteDatabase db, final int oldver, final int newver) {
    Log.w("SQLite", "Обновляемся с версии " + oldver + " на версию " + newver);
    // An upgrade only reruns the create script and drops nothing, so the script must work against
    // tables that already exist.
    onCreate(db);
  }
}
