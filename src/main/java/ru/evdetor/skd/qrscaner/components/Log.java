package ru.evdetor.skd.qrscaner.components;

import ru.evdetor.skd.qrscaner.App;

/**
 * When App.DALVIK is false, output goes to stdout or stderr as "[tag] message". Otherwise it
 * goes to android.util.Log, which throws on a null message, so null becomes "null".
 */
public class Log {
  public static void i(String tag, String message) {
    if (!App.DALVIK) {
      System.out.println("[" + tag + "] " + message);
    } else {
      android.util.Log.i(tag, message == null ? "null" : message);
    }
  }

  public static void e(String tag, String message) {
    if (!App.DALVIK) {
      System.err.println("[" + tag + "] " + message);
    } else {
      android.util.Log.e(tag, message == null ? "null" : message);
    }
  }

  public static void w(String tag, String message) {
    if (!App.DALVIK) {
      System.out.println("[" + tag + "] " + message);
    } else {
      android.util.Log.w(tag, message == null ? "null" : message);
    }
  }

  public static void d(String tag, String message) {
    if (!App.DALVIK) {
      System.out.println("[" + tag + "] " + message);
    } else {
      android.util.Log.d(tag, message == null ? "null" : message);
    }
  }
}
