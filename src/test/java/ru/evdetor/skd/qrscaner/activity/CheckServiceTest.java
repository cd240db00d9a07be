/*
 * Runs the CheckService diagnostics screen against the SkdServer that TestSupport.Server starts
 * and reads its console text. One test sets up a network with Wi-Fi only and expects every check
 * to pass with the action buttons hidden. The other provisions a wrong token and expects the
 * failure text and visible buttons. It then presses the rewifi, reload and send-report buttons in
 * turn, restores the right token and reruns from the menu until the run passes.
 */
package ru.evdetor.skd.qrscaner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import io.sentry.SentryEvent;
import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.TestSupport;

/** Diagnostics against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CheckServiceTest {
    static final String DONE = "Проверка терминала успешно завершена";

    @Rule
    public TestSupport.Server server = new TestSupport.Server();

    static String console(CheckService check) {
        return TestSupport.text(check.findViewById(R.id.checkserviceconsole));
    }

    /**
     * Both passing and failing runs end with a row of asterisks and a newline, so waiting for that
     * ending works for either.
     */
    static void waitForEnd(CheckService check) {
        TestSupport.waitFor("diagnostics", () -> console(check).endsWith("****************************************\n"));
    }

    @Test
    public void passesAgainstTheServer() {
        // A Wi-Fi-only terminal: no mobile network at all.
        ConnectivityManager networks = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected Wi-Fi is the active network, and the mobile entry is set to null so the
        // console reports no mobile network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(networks).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(networks).setActiveNetworkInfo(wifi);
        shadowOf(networks).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        CheckService check = Robolectric.buildActivity(CheckService.class).setup().get();
        waitForEnd(check);
        String text = console(check);
        assertTrue(text, text.contains("Wi-Fi сеть: Есть\n  Мобильная сеть: Нет"));
        assertTrue(text, text.contains("Сервис авторизации: Есть"));
        assertTrue(text, text.contains("Сервис СКД: Есть"));
        assertTrue(text, text.contains("Режим доступа: Рабочий"));
        // The device name shows in full but the token is masked.
        assertTrue(text, text.contains("-> Device: TERM-01\n  -> Token: ...\n"));
        assertTrue(text, text.contains("-> Авторизация успешно пройдена"));
        assertTrue(text, text.contains("Device: Вход 1\n  Номер: 7\n  Площадка: Большой зал"));
        assertTrue(text, text.contains("- Проверка кода ошибочного билета:\n  Ответ получен"));
        assertTrue(text, text.contains("-> Щелкунчик(1001)\n     билетов: 4\n  -> Лебединое озеро(1002)\n     билетов: 1\n  итого: 2"));
        assertTrue(text, text.contains(DONE));
        // After a full pass the retry and report buttons stay hidden.
        assertEquals(View.GONE, check.findViewById(R.id.checkservice_buttons).getVisibility());
    }

    @Test
    public void failureOffersItsButtons() throws Exception {
        // provision stores this all-zero token and restarts App, so the server refuses
        // authorisation.
        TestSupport.provision(TestSupport.DEVICE, "0000-0000-0000-0000-00000000");
        CheckService check = Robolectric.buildActivity(CheckService.class).setup().get();
        waitForEnd(check);
        assertTrue(console(check).contains(check.getString(R.string.skd_WRONG_DEVICE_NAME_OR_TOKEN)));
        assertEquals(View.VISIBLE, check.findViewById(R.id.checkservice_buttons).getVisibility());

        check.findViewById(R.id.checkservice_rewifi).performClick();
        // The rewifi button hides itself once pressed; INVISIBLE keeps its space in the layout.
        assertEquals(View.INVISIBLE, check.findViewById(R.id.checkservice_rewifi).getVisibility());

        check.findViewById(R.id.checkservice_reload).performClick();
        Intent reload = shadowOf(check).getNextStartedActivity();
        // Reload restarts at the generated Intro_ screen in a new task.
        assertEquals(Intro_.class.getName(), reload.getComponent().getClassName());
        assertTrue((reload.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        List<SentryEvent> sent = new ArrayList<>();
        // The report is caught in beforeSend and dropped by returning null; the last recorded
        // event is the report.
        io.sentry.Sentry.getCurrentScopes().getOptions().setBeforeSend((event, hint) -> {
            sent.add(event);
            return null;
        });
        check.findViewById(R.id.checkservice_sendreport).performClick();
        String report = sent.get(sent.size() - 1).getMessage().getFormatted();
        // The report masks the token too, so no part of the zero token may appear.
        assertTrue(report, report.startsWith("Проверка доступности сервисов СКД:") && report.contains("APP_DEVICE: TERM-01\nAPP_TOKEN: ...\n") && !report.contains("0000-0000"));
        // Sending the report hides the buttons again.
        assertEquals(View.GONE, check.findViewById(R.id.checkservice_buttons).getVisibility());

        TestSupport.provision(TestSupport.DEVICE, TestSupport.TOKEN);
        // With the good token restored, the menu's rerun repeats the checks on the same activity,
        // and this time they pass.
        shadowOf(check).clickMenuItem(R.id.checkservice_menu_action_rerun);
        waitForEnd(check);
        assertTrue(console(check).contains(DONE));
    }
}
