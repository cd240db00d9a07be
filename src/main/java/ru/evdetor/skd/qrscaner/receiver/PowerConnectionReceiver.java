/*
 * Warns the user to recharge when the battery runs low. On each broadcast it reads the last sticky
 * battery-changed intent and shows a long toast if the charge level there is below 20. Any
 * exception goes to Sentry, so it never escapes the receiver.
 */
package ru.evdetor.skd.qrscaner.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.Toast;

import ru.evdetor.skd.qrscaner.components.Sentry;

public class PowerConnectionReceiver extends BroadcastReceiver {
    public PowerConnectionReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

            int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            // A null receiver only fetches the current sticky battery intent and registers
            // nothing, so nothing needs unregistering; the result can be null.
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = -1;
            if (batteryStatus != null) {
                level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            }

            // The raw EXTRA_LEVEL is compared to 20 without EXTRA_SCALE, and a missing level of -1
            // also shows the toast.
            if (batteryStatus != null && level < 20) {
                Toast.makeText(context, "Нужна подзарядка!", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }
    }
}
