/*
 * Opens OfflineScanner from the Intro start screen. Opening it loads performances and tickets from
 * SkdServer into the SQLite tables behind TicketInfoOfflineSql and PerformanceInfoSql, and a
 * dialog reports the counts. After the load the server is stopped, so the later checks can only be
 * answered from the local tables, which record a pass and its release. Other tests cover refused
 * codes and the reload offer shown on a later opening. They also cover loads that find no tickets
 * or fail authorisation and close the screen, and a round trip of every ticket column.
 */
package ru.evdetor.skd.qrscaner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.TestSupport;
import ru.evdetor.skd.qrscaner.components.PerformanceInfoSql;
import ru.evdetor.skd.qrscaner.components.TicketInfoOfflineSql;
import ru.evdetor.skd.qrscaner.service.common.components.complex.TicketInfoOffline;
import ru.evdetor.skd.qrscaner.service.common.components.emuns.TicketState;
import skd.stub.SkdServer;

/** The offline check, loaded from the stand-in server into SQLite. */
@RunWith(RobolectricTestRunner.class)
public class OfflineScannerTest {
    /**
     * Listed as valid in the data file: let in on the first scan, refused on the second.
     */
    static final String VALID = "4600000000011";

    @Rule
    public TestSupport.Server server = new TestSupport.Server();

    /** Opened from "offline" on the start screen. */
    static OfflineScanner open() {
        Intro intro = Robolectric.buildActivity(Intro_.class).setup().get();
        intro.offline.performClick();
        // The intent Intro started is passed to the generated OfflineScanner_, so the screen gets
        // the same extras as in the app.
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(OfflineScanner_.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(OfflineScanner_.class, started).setup().get();
    }

    static TicketInfoOffline stored(String barcode) {
        // Reads the row from the database with a new helper each time, so the stored passed flag
        // is what gets checked.
        return new TicketInfoOfflineSql(RuntimeEnvironment.getApplication()).get(barcode);
    }

    @Test
    public void loadsThenChecksWithoutServer() throws Exception {
        OfflineScanner scanner = open();
        Dialog loaded = TestSupport.waitForDialog("load");
        // The counts come from the server's data file: two performances, five tickets.
        assertEquals("Информация для работы в оффлайн режиме загружена:\nВсего мероприятий: 2\nВсего билетов: 5", TestSupport.message(loaded));
        TestSupport.ok(loaded);
        assertFalse(scanner.isFinishing());
        assertEquals(View.VISIBLE, scanner.modeOffline.getVisibility());
        // From here on the scanner has only SQLite to work from.
        server.skd.stop();

        // The list fills as the screen flashes, so it is fetched before the scans it should
        // record.
        List<String> flashes = ScannerSupport.flashes(scanner);
        assertEquals(scanner.getString(R.string.TicketCheckResultCode_OK_in), ScannerSupport.type(scanner, VALID));
        assertEquals("Щелкунчик", TestSupport.text(scanner.showname));
        assertEquals("ряд: 5, место: 12", TestSupport.text(scanner.ticketplace));
        assertEquals(Arrays.asList("green"), flashes);
        assertTrue(ScannerSupport.played(scanner, "positive"));
        assertTrue(stored(VALID).passed);

        // The ticket is now marked passed, so the same code is refused and the release button
        // appears.
        assertEquals(scanner.getString(R.string.TicketCheckResultCode_PASSAGE_IMPOSSIBLE), ScannerSupport.type(scanner, VALID));
        assertEquals(View.VISIBLE, scanner.btnRelease.getVisibility());
        // Release clears passed in the database and shows the exit message.
        scanner.btnRelease.performClick();
        assertEquals(scanner.getString(R.string.TicketCheckResultCode_OK_out), TestSupport.text(scanner.information));
        assertFalse(stored(VALID).passed);
        assertEquals(View.GONE, scanner.btnRelease.getVisibility());
    }

    @Test
    public void refusedCodes() {
        OfflineScanner scanner = open();
        TestSupport.ok(TestSupport.waitForDialog("load"));
        server.skd.stop();
        List<String> flashes = ScannerSupport.flashes(scanner);
        // An unknown code is named inside the not-found text.
        assertEquals(scanner.getString(R.string.Ticket_notfount, "0000"), ScannerSupport.type(scanner, "0000"));
        assertEquals(scanner.getString(R.string.TicketCheckResultCode_RETURNED), ScannerSupport.type(scanner, "4600000000035"));
        assertEquals(scanner.getString(R.string.TicketCheckResultCode_REJECTED), ScannerSupport.type(scanner, "4600000000042"));
        assertEquals(Arrays.asList("red", "red", "red"), flashes);
        // A refused ticket is never marked passed.
        assertFalse(stored("4600000000035").passed);
    }

    @Test
    public void laterOpenOffersReload() throws Exception {
        OfflineScanner first = open();
        TestSupport.ok(TestSupport.waitForDialog("load"));
        first.finish();
        TicketInfoOfflineSql tickets = new TicketInfoOfflineSql(RuntimeEnvironment.getApplication());
        TicketInfoOffline ticket = tickets.get(VALID);
        // Marked passed straight in the table, so the test can tell whether a reload replaced the
        // data.
        ticket.passed = true;
        tickets.update(ticket);

        open();
        Dialog offer = TestSupport.waitForDialog("reload offer");
        assertTrue(TestSupport.message(offer).startsWith("Данные для оффлайн режима загружены 20"));
        // Declining the offer keeps the old data, as the ticket that is still passed shows.
        TestSupport.press(offer, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(stored(VALID).passed);

        open();
        offer = TestSupport.waitForDialog("reload offer");
        // Accepting reloads from the server, which clears the passed mark.
        TestSupport.ok(offer);
        assertTrue(TestSupport.message(TestSupport.waitForDialog("reload")).startsWith("Информация для работы в оффлайн режиме загружена"));
        assertFalse(stored(VALID).passed);
        PerformanceInfoSql performances = new PerformanceInfoSql(RuntimeEnvironment.getApplication());
        // Both performances are stored again, and delete removes exactly one row.
        assertEquals(2, performances.getAll().size());
        performances.delete(performances.getAll().get(0));
        assertEquals(1, performances.getAll().size());
    }

    @Test
    public void emptyOrFailedLoadClosesScreen() throws Exception {
        Path noTickets = Files.createTempFile("skd", ".properties");
        // A copy of the data file without the ticket lines; the server restarts on the same port
        // with it, so the load finds no events.
        Files.write(noTickets, Files.readAllLines(Path.of("stubs/server/skd-data.properties")).stream()
                .filter(l -> !l.startsWith("ticket.")).collect(Collectors.toList()));
        server.skd.stop();
        server.skd = SkdServer.start(8090, noTickets);
        OfflineScanner scanner = open();
        Dialog loaded = TestSupport.waitForDialog("load");
        assertEquals("Информация для работы в оффлайн проверена, данные по мероприятиям не обнаружены!", TestSupport.message(loaded));
        TestSupport.ok(loaded);
        // Confirming the empty-load dialog closes the screen.
        assertTrue(scanner.isFinishing());

        // A wrong token makes the load fail authorisation, which shows the error dialog and closes
        // the screen on confirmation.
        TestSupport.provision(TestSupport.DEVICE, "wrong-token");
        scanner = open();
        Dialog error = TestSupport.waitForDialog("load error");
        assertEquals(scanner.getString(R.string.skd_WRONG_DEVICE_NAME_OR_TOKEN), TestSupport.message(error));
        TestSupport.ok(error);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void rowsKeepEveryColumn() {
        // Needs no screen: it adds and then updates a ticket through the helper alone.
        TicketInfoOfflineSql sql = new TicketInfoOfflineSql(RuntimeEnvironment.getApplication());
        TicketInfoOffline t = new TicketInfoOffline();
        t.id = 9;
        t.barcode = "123";
        t.z0_perf_id = 77;
        t.state = TicketState.REJECTED;
        t.line = "4";
        t.place = "5";
        t.sectionName = "Ложа";
        sql.add(t);
        t.passed = true;
        sql.update(t);

        // The lookup still finds the row despite the spaces around the barcode.
        TicketInfoOffline back = sql.get(" 123 ");
        assertEquals(Integer.valueOf(9), back.id);
        assertEquals(77, back.z0_perf_id);
        assertEquals(TicketState.REJECTED, back.state);
        assertEquals("4", back.line);
        assertEquals("5", back.place);
        assertEquals("Ложа", back.sectionName);
        assertTrue(back.passed);
        // A total of 1 shows that update changed the row instead of adding another.
        assertEquals(1, sql.total());
    }
}
