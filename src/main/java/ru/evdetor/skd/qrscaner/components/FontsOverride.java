package ru.evdetor.skd.qrscaner.components;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public class FontsOverride {
    /**
     * Replaces the static Typeface field of that name (e.g. "DEFAULT") with the font from the
     * assets. A failure is only logged.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            Typeface font = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, font);
        } catch (Exception e) {
            Log.w("FONTS", "Can't replace " + staticTypefaceFieldName + ": " + e.getMessage());
        }
    }
}
