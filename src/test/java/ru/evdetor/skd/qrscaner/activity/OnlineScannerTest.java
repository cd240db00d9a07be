/*
 * Opens OnlineScanner from the start screen against SkdServer; connecting sets the static
 * App.Terminal, and the server checks each code. Tests cover a pass and its release, and refused
 * codes that flash red. Others cover codes arriving from the ZXing scanner app, the manual field
 * and a scanner broadcast, plus the repeat filter and reconnecting after the server restarts. The
 * rest cover the pushkinTicket complaint, connection errors, a failed check, and SOAP faults
 * without detail from an HttpServer bound to the same port.
 */
package ru.evdetor.skd.qrscaner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.evdetor.skd.qrscaner.App;
import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.TestSupport;

/** The online check against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineScannerTest {
    static final String VALID = "4600000000011", PUSHKIN = "4600000000028";

    @Rule
    public TestSupport.Server server = new TestSupport.Server();

    /** Opened from "online" on the start screen. */
    static OnlineScanner launch() {
        // App.Terminal is static and survives between tests and launches, so it is cleared first;
        // open then waits for the connection to set it again.
        App.Terminal = null;
        Intro intro = Robolectric.buildActivity(Intro_.class).setup().get();
        intro.online.performClick();
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(OnlineScanner_.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(OnlineScanner_.class, started).setup().get();
    }

    /** Opened and connected. */
    static OnlineScanner open() {
        OnlineScanner scanner = launch();
        TestSupport.waitFor("connection", () -> App.Terminal != null);
        return scanner;
    }

    @Test
    public void checksTicketInThenReleasesIt() throws Exception {
        OnlineScanner scanner = open();
        assertEquals(View.VISIBLE, scanner.modeOnline.getVisibility());
        List<String> flashes = ScannerSupport.flashes(scanner);

        assertEquals(scanner.getString(R.string.TicketCheckResultCode_OK_in), ScannerSupport.type(scanner, VALID));
        assertEquals("Щелкунчик", TestSupport.text(scanner.showname));
        assertEquals("Большой зал", TestSupport.text(scanner.buildname));
        // The show at 19:00+03:00, on this device's clock (UTC in the tests).
        assertEquals("2026-12-20 16:00", TestSupport.text(scanner.showdate));
        assertEquals("Партер", TestSupport.text(scanner.ticketsection));
        assertEquals("ряд: 5, место: 12", TestSupport.text(scanner.ticketplace));
        assertEquals("Иванов Иван", TestSupport.text(scanner.spectatorName));
        assertEquals("4510 123456", TestSupport.text(scanner.spectatorDocumentNumber));
        assertEquals(Arrays.asList("green"), flashes);
        assertTrue(ScannerSupport.played(scanner, "positive"));

        // A second scan is refused: the text begins with the passage-impossible message and a
        // space, then more text.
        assertTrue(ScannerSupport.type(scanner, VALID).startsWith(scanner.getString(R.string.TicketCheckResultCode_PASSAGE_IMPOSSIBLE) + " 20"));
        assertEquals(Arrays.asList("green", "red"), flashes);
        assertTrue(ScannerSupport.played(scanner, "negative"));
        assertEquals(View.VISIBLE, scanner.btnRelease.getVisibility());

        scanner.btnRelease.performClick();
        assertEquals(scanner.getString(R.string.TicketCheckResultCode_OK_out), ScannerSupport.result(scanner));
        assertEquals(View.GONE, scanner.btnRelease.getVisibility());
    }

    @Test
    public void refusedTicketsShowTheirMessagesInRed() {
        OnlineScanner scanner = open();
        List<String> flashes = ScannerSupport.flashes(scanner);
        // Each refused code gets its own server message; the flash list is cleared before each
        // case so that exactly one red flash belongs to it.
        String[][] cases = {
                {"0000", scanner.getString(R.string.TicketCheckResultCode_TICKET_NOT_FOUND)},
                {"4600000000035", scanner.getString(R.string.TicketCheckResultCode_RETURNED)},
                {"4600000000042", scanner.getString(R.string.TicketCheckResultCode_REJECTED)},
                {"4600000000066", scanner.getString(R.string.TicketCheckResultCode_TICKET_PERFORMANCE_MISMATCH)},
                {"4600000000073", scanner.getString(R.string.TicketCheckResultCode_PERFORMANCES_NOT_FOUND)},
        };
        for (String[] c : cases) {
            flashes.clear();
            // The code is passed as the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], ScannerSupport.type(scanner, c[0]));
            assertEquals(c[0], Arrays.asList("red"), flashes);
        }
    }

    @Test
    public void codesArriveFromScannerAppButtonAndBroadcast() throws Exception {
        OnlineScanner scanner = open();

        scanner.btnScanCode.performClick();
        // The scan button starts the scanner app for a result, and the RESULT_OK reply carrying
        // SCAN_RESULT is checked like a typed code.
        Intent scan = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(scanner).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "4600000000035").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        assertEquals(scanner.getString(R.string.TicketCheckResultCode_RETURNED), ScannerSupport.result(scanner));

        scanner.keyboardInput.setText("4600000000042");
        scanner.findViewById(R.id.btnCheckManually).performClick();
        assertEquals(scanner.getString(R.string.TicketCheckResultCode_REJECTED), ScannerSupport.result(scanner));

        // The code is sent as ASCII bytes padded with zeros to 32, with its real length in a
        // separate extra.
        Intent urovo = new Intent("urovo.rcv.message")
                .putExtra("barocode", Arrays.copyOf(VALID.getBytes(StandardCharsets.US_ASCII), 32)).putExtra("length", VALID.length());
        RuntimeEnvironment.getApplication().sendBroadcast(urovo);
        assertEquals(scanner.getString(R.string.TicketCheckResultCode_OK_in), ScannerSupport.result(scanner));
        // The repeat is sent only after the pause ends, so it is the repeat filter that ignores it
        // and not a busy screen.
        TestSupport.waitFor("pause after the scan", () -> !scanner.inProgress);

        // The same code again within a second is ignored.
        RuntimeEnvironment.getApplication().sendBroadcast(urovo);
        // A condition that is already true just idles the main looper once, which delivers the
        // broadcast.
        TestSupport.waitFor("broadcast", () -> true);
        // The information text still shows the previous result, so no new check ran.
        assertEquals(scanner.getString(R.string.TicketCheckResultCode_OK_in), TestSupport.text(scanner.information));

        App.KEYBOARD_INPUT = true;
        while (shadowOf(scanner).getNextStartedActivity() != null) ;
        scanner.btnScanCode.performClick();
        // With KEYBOARD_INPUT on, the scan button focuses the manual field instead of starting the
        // scanner app.
        assertTrue(scanner.keyboardInput.hasFocus());
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }

    @Test
    public void lostSessionReconnectsAndChecksAgain() throws Exception {
        OnlineScanner scanner = open();
        // A restarted server knows no session, so the check below must pass after the app
        // reconnects.
        server.skd.stop();
        server.skd = TestSupport.startServer();

        assertEquals(scanner.getString(R.string.TicketCheckResultCode_OK_in), ScannerSupport.type(scanner, VALID));
    }

    @Test
    public void pushkinCardTicketSendsComplaint() {
        OnlineScanner scanner = open();
        ScannerSupport.type(scanner, PUSHKIN);
        assertTrue(TestSupport.text(scanner.pushkinTicket).contains("Пушкинская карта"));
        assertEquals(View.VISIBLE, scanner.btnComplaint.getVisibility());

        scanner.btnComplaint.performClick();
        TestSupport.waitFor("complaint", () -> !server.skd.complaints.isEmpty());
        // Exactly one complaint reaches the server.
        assertEquals(Arrays.asList(502), server.skd.complaints);
        assertEquals(View.GONE, scanner.btnComplaint.getVisibility());
    }

    @Test
    public void errorsAreShown() {
        TestSupport.provision(TestSupport.DEVICE, "wrong-token");
        // launch, not open, because App.Terminal is never set when the token is wrong; confirming
        // the dialog closes the screen.
        OnlineScanner scanner = launch();
        Dialog dialog = TestSupport.waitForDialog("connection error");
        assertEquals(scanner.getString(R.string.skd_WRONG_DEVICE_NAME_OR_TOKEN), TestSupport.message(dialog));
        TestSupport.ok(dialog);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void checkFailureIsReported() {
        OnlineScanner scanner = open();
        // With the server gone the check fails with an access-error dialog. The progress indicator
        // is hidden again and, unlike after a connection error, the screen stays open.
        server.skd.stop();
        scanner.keyboardInput.setText(VALID);
        scanner.findViewById(R.id.btnCheckManually).performClick();
        Dialog dialog = TestSupport.waitForDialog("check error");
        assertEquals("Ошибка доступа к системе СКД", TestSupport.message(dialog));
        assertEquals(View.INVISIBLE, scanner.checkProgress.getVisibility());
        assertFalse(scanner.isFinishing());
    }

    /** In the server's place: a SOAP stack's generic fault, with no detail, to every call but getAuthToken while tokens are given. */
    static HttpServer genericFaults(AtomicBoolean giveTokens) throws IOException {
        // Binds port 8090, which SkdServer used, so the app reaches it without new settings; the
        // server must be stopped first or the bind fails.
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
        http.createContext("/", ex -> {
            // A path ending in /auth gets a token with status 200 only while giveTokens is set;
            // every other request gets status 500 and a Fault with just a faultcode and a
            // faultstring.
            boolean token = giveTokens.get() && ex.getRequestURI().getPath().endsWith("/auth");
            byte[] reply = ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + (token
                    ? "<getAuthTokenResponse><return>t</return></getAuthTokenResponse>"
                    : "<S:Fault><faultcode>S:Server</faultcode><faultstring>Internal error</faultstring></S:Fault>")
                    + "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(token ? 200 : 500, reply.length);
            ex.getResponseBody().write(reply);
            // Closing ends the exchange, so the client receives the full reply.
            ex.close();
        });
        http.start();
        return http;
    }

    @Test
    public void faultsWithoutDetailAreServiceFailures() throws Exception {
        OnlineScanner scanner = open();
        server.skd.stop();
        AtomicBoolean giveTokens = new AtomicBoolean();
        HttpServer faults = genericFaults(giveTokens);
        try {
            scanner.keyboardInput.setText(VALID);
            scanner.findViewById(R.id.btnCheckManually).performClick();
            Dialog dialog = TestSupport.waitForDialog("check fault");
            // A check fault without detail shows its faultstring in the dialog.
            assertEquals("Ошибка: Internal error\n", TestSupport.message(dialog));
            TestSupport.ok(dialog);

            // Authorisation, then the session.
            for (boolean tokens : new boolean[]{false, true}) {
                giveTokens.set(tokens);
                scanner = launch();
                dialog = TestSupport.waitForDialog("connection fault");
                assertEquals(scanner.getString(R.string.skd_SERVICE_FAILURE), TestSupport.message(dialog));
                TestSupport.ok(dialog);
            }
        } finally {
            // Stopped in finally so the port is free for the next test's server even after a
            // failed assertion.
            faults.stop(0);
        }
    }
}
