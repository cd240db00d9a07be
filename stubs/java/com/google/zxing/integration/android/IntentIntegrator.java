/*
 * Stand-in for zxing's android-integration IntentIntegrator (the served 3.3.0 has no exist(Context)):
 * starts the Barcode Scanner app's scan for a result and reads that result back.
 */
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class IntentIntegrator {
    public static final int REQUEST_CODE = 0x0000c0de;
    public static final String BS_PACKAGE = "com.google.zxing.client.android";
    public static final String SCAN_ACTION = BS_PACKAGE + ".SCAN";

    private final Activity activity;

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
    }

    /** True when the Barcode Scanner app is installed. */
    public static boolean exist(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo(BS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void initiateScan() {
        Intent intent = new Intent(SCAN_ACTION);
        intent.setPackage(BS_PACKAGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** The scan's result for this integrator's request, else null; contents are null when cancelled. */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new IntentResult(intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT"));
        }
        return new IntentResult(null, null);
    }
}
