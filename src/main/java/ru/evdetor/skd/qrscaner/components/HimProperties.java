package ru.evdetor.skd.qrscaner.components;

import android.content.Context;

import java.io.IOException;
import java.util.Properties;

public class HimProperties extends Properties {
  public HimProperties(Context ctx, Class<?> clazz) {
    try {
      // The asset name is the class simple name, e.g. UpdateManager gives
      // "UpdateManager.properties". A missing file leaves this empty.
      load(ctx.getAssets().open(clazz.getSimpleName() + ".properties"));
    } catch (IOException e) {
      Log.e("PROPERTIES", "Him properties not found.");
    }
  }
}
