/*
 * A Properties set loaded from the asset named after the given class, for example
 * UpdateManager.properties; if the asset cannot be read, the error is logged and the set stays
 * empty.
 */
package ru.evdetor.skd.qrscaner.components;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HimProperties extends Properties {
  public HimProperties(Context ctx, Class<?> clazz) {
    try (InputStream in = ctx.getAssets().open(clazz.getSimpleName() + ".properties")) {
      load(in);
    } catch (IOException e) {
      Log.e("PROPERTIES", "Him properties not found.");
    }
  }
}
