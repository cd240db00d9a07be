/*
 * Hosts TabInfoFragment in a bare FragmentActivity and sends empty messages to its handler, idling
 * the main looper so each message is handled before the labels are read. With App.Terminal null
 * the labels read недоступно; with a filled SKDTerminalInfo they show its building, name and
 * number. App.Terminal is static, so the test clears it at the end.
 */
package ru.evdetor.skd.qrscaner.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.evdetor.skd.qrscaner.App;
import ru.evdetor.skd.qrscaner.service.common.components.complex.SKDTerminalInfo;

/** The terminal-info tab follows App.Terminal on each message. */
@RunWith(RobolectricTestRunner.class)
public class TabInfoFragmentTest {

    @Test
    public void messageRefreshesLabels() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TabInfoFragment tab = new TabInfoFragment();
        // commitNow attaches the fragment synchronously, so its views exist before the first
        // message.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();

        App.Terminal = null;
        tab.handler.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("недоступно", tab.termbuild.getText().toString());
        assertEquals("недоступно", tab.termnumber.getText().toString());

        App.Terminal = new SKDTerminalInfo();
        App.Terminal.buildingName = "Большой зал";
        App.Terminal.name = "Вход 1";
        // number is numeric; the label shows it as the text 7.
        App.Terminal.number = 7;
        tab.handler.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Большой зал", tab.termbuild.getText().toString());
        assertEquals("Вход 1", tab.termdevice.getText().toString());
        assertEquals("7", tab.termnumber.getText().toString());
        App.Terminal = null;
    }
}
