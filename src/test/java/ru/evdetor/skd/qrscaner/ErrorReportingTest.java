/*
 * Turns on dev mode in the default preferences and runs App.onCreate again, then checks that the
 * io.sentry client was set up with the development environment. A beforeSend hook records the
 * events that an exception report, a message and the network statistic report produce, so their
 * contents can be checked in order.
 */
package ru.evdetor.skd.qrscaner;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import ru.evdetor.skd.qrscaner.components.Sentry;
import ru.evdetor.skd.qrscaner.utils.Network;

/** Reports reach the io.sentry client with the environment chosen by dev mode. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportingTest {

    @Test
    public void reportsReachTheClient() {
        // Dev mode is read from the default preferences, so it is stored before onCreate runs
        // again and sets up the client.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("skd.dev", true).commit();
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        SentryOptions options = io.sentry.Sentry.getCurrentScopes().getOptions();
        assertEquals("development", options.getEnvironment());
        List<SentryEvent> sent = new ArrayList<>();
        // Records each event and returns null, so nothing is sent; events arrive in capture order,
        // hence indexes 0 to 2.
        options.setBeforeSend((event, hint) -> {
            sent.add(event);
            return null;
        });

        Sentry.captureException(new IllegalStateException("broken"));
        Sentry.captureMessage("report");
        // Sends the third event through the builder path: INFO level, its message, and a Network
        // module.
        Network.finishGatherNetworkStatistic();

        assertEquals("broken", sent.get(0).getThrowable().getMessage());
        assertEquals("report", sent.get(1).getMessage().getFormatted());
        assertEquals(SentryLevel.INFO, sent.get(2).getLevel());
        assertEquals("NetworkStatistic", sent.get(2).getMessage().getMessage());
        assertEquals("-", sent.get(2).getModule("Network"));
        // App.DEV is static and outlives this test, so it is reset for later tests.
        App.DEV = false;
    }
}
