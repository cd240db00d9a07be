/*
 * Checks that the receiver registered in the manifest reacts to ACTION_BATTERY_LOW by looking at
 * the level from the sticky ACTION_BATTERY_CHANGED broadcast, and shows the charging toast only
 * when that level is low.
 */
package ru.evdetor.skd.qrscaner.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The low-battery warning, through the receiver the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class PowerConnectionReceiverTest {
    Context app = RuntimeEnvironment.getApplication();

    /**
     * The sticky level broadcast is sent first, so it is already there when the low-battery
     * broadcast is handled; idling the main looper delivers both.
     */
    void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void warnsBelowTwentyPercentOnly() {
        // At 50 percent no toast appears at all; at 15 the warning appears.
        battery(50);
        assertNull(ShadowToast.getTextOfLatestToast());
        battery(15);
        assertEquals("Нужна подзарядка!", ShadowToast.getTextOfLatestToast());
    }
}
