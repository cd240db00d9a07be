package ru.evdetor.skd.qrscaner.components;

import android.graphics.Typeface;
import android.widget.TextView;

public class FontPTSans {
  private static Typeface ptsans;

  /**
   * Установить шрифт PT Sans Narrow Regullar для TextView.
   *
   * @param v - TextView.
   */
  public static void set(TextView v) {
    // The typeface is loaded once from the first caller's assets and shared by every view.
    if (ptsans == null) {
      ptsans = Typeface.createFromAsset(v.getContext().getAssets(), "fonts/PT_Sans_Narrow_Web_Regular.ttf");
    }

    v.setTypeface(ptsans);
  }
}
