/*
 * Drives the settings screens through Robolectric activities: openLock goes from the start
 * screen's config button to the PIN lock, press taps its digit buttons, openSettings waits for the
 * preference fragment, and tap clicks a preference row in its list. Most tests write a shared
 * preference directly and then use waitFor on a static App field, a toast or a dialog, because the
 * app reacts to the change after the write returns. Offline tickets stored through
 * TicketInfoOfflineSql before a change show, by their count afterwards, whether that change wiped
 * local data. App.DEV and App.Terminal are static and are reset by hand where a test changes them.
 */
package ru.evdetor.skd.qrscaner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.evdetor.skd.qrscaner.App;
import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.TestSupport;
import ru.evdetor.skd.qrscaner.components.TicketInfoOfflineSql;
import ru.evdetor.skd.qrscaner.service.SkdService;
import ru.evdetor.skd.qrscaner.service.Service;
import ru.evdetor.skd.qrscaner.service.common.components.complex.TicketInfoOffline;
import ru.evdetor.skd.qrscaner.service.common.components.emuns.TicketState;

/** The settings lock, Settings, terminal information and provisioning. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit applies this rule around each test method, so whatever TestSupport.Server sets up is
     * in place before any activity is built.
     */
    @Rule
    public TestSupport.Server server = new TestSupport.Server();
    /**
     * Application context used for the default preferences, the offline ticket table and the
     * package manager.
     */
    Context app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric only records started activities, so the lock is built by hand from the exact
     * intent the intro screen sent, after checking that it targets SettingsPassword_.
     */
    SettingsPassword openLock() {
        Intro intro = Robolectric.buildActivity(Intro_.class).setup().get();
        intro.findViewById(R.id.config).performClick();
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(SettingsPassword_.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsPassword_.class, started).setup().get();
    }

    /**
     * Looks up each button by the id name is_ plus the digit and clicks it, so "321" clicks is_3,
     * is_2 and is_1 in that order.
     */
    static void press(SettingsPassword lock, String digits) {
        for (char d : digits.toCharArray()) {
            lock.findViewById(lock.getResources().getIdentifier("is_" + d, "id", lock.getPackageName())).performClick();
        }
    }

    @Test
    public void lockOpensSettingsWithTheCode() {
        SettingsPassword lock = openLock();
        // Each press selects one more indicator: after three digits the first three are selected
        // and the fourth is not.
        press(lock, "321");
        assertTrue(lock.uno.isSelected() && lock.duos.isSelected() && lock.tredo.isSelected());
        assertFalse(lock.quatro.isSelected());
        // The fourth digit completes 3210, which starts Settings_ and finishes the lock.
        press(lock, "0");
        assertEquals(Settings_.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void wrongCodeResetsAndFails() throws Exception {
        SettingsPassword lock = openLock();
        // After four wrong digits every indicator is cleared again.
        press(lock, "1234");
        assertFalse(lock.uno.isSelected() || lock.duos.isSelected() || lock.tredo.isSelected() || lock.quatro.isSelected());
        MediaPlayer fail = lock.negative;
        // The failure sound's player must have left PREPARED after the wrong code.
        assertTrue(shadowOf(fail).getState() != org.robolectric.shadows.ShadowMediaPlayer.State.PREPARED);
        // Nothing is started and the lock stays open for another attempt.
        assertNull(shadowOf(lock).getNextStartedActivity());
        assertFalse(lock.isFinishing());
        // The right code still works after a failure, so the wrong entry leaves no digits behind.
        press(lock, "3210");
        assertTrue(lock.isFinishing());
    }

    /**
     * Returns only once a fragment sits in android.R.id.content, because fragment and tap both
     * read it from there.
     */
    Settings openSettings() {
        Settings settings = Robolectric.buildActivity(Settings_.class).setup().get();
        TestSupport.waitFor("settings", () -> fragment(settings) != null);
        return settings;
    }

    /**
     * Null until the preference fragment is attached to the content container.
     */
    static PreferenceFragment fragment(Settings settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row, as the user does. */
    static void tap(Settings settings, String key) {
        ListView list = fragment(settings).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Matches rows by identity against the Preference object for key, then clicks that
        // position just as a tap on the row would.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment(settings).findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        // Reached when no adapter row holds that preference.
        throw new AssertionError("No row " + key);
    }

    void storeOfflineTicket() {
        // One ticket with id 1 in state OK, enough for offlineTickets to tell whether a later
        // change cleared the table.
        TicketInfoOffline t = new TicketInfoOffline();
        t.id = 1;
        t.barcode = "1";
        t.state = TicketState.OK;
        new TicketInfoOfflineSql(app).add(t);
    }

    int offlineTickets() {
        // 0 once the offline table has been cleared.
        return new TicketInfoOfflineSql(app).total();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void deviceNameFetchesItsToken() {
        Settings settings = openSettings();
        storeOfflineTicket();
        // Clearing App.Terminal first lets the final assertNotNull show that the device change
        // loaded terminal info again.
        App.Terminal = null;
        // Only the preference is written; the toast waited for next shows that the app reacted and
        // fetched a token for TERM-02.
        prefs().edit().putString("skd.auth.Device", "TERM-02").apply();
        TestSupport.waitFor("token", () -> "Получен токен приложения 6f5e-4d3c-2b1a-0f9e-8d7c6b5a".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("TERM-02", App.DEVICE);
        assertEquals("6f5e-4d3c-2b1a-0f9e-8d7c6b5a", App.TOKEN);
        // The fetched token is also written back into the token preference.
        assertEquals(App.TOKEN, prefs().getString("skd.auth.Token", ""));
        // A new device clears the offline ticket stored above.
        assertEquals(0, offlineTickets());
        assertNotNull(App.Terminal);

        // For an unknown device the not-found toast appears and the earlier token is kept, so a
        // failed lookup leaves the old credentials in place.
        prefs().edit().putString("skd.auth.Device", "UNKNOWN").apply();
        TestSupport.waitFor("no token", () -> "Токен не найден".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("6f5e-4d3c-2b1a-0f9e-8d7c6b5a", App.TOKEN);
    }

    @Test
    public void tokenAndDevModeReloadEndpointsAndClearOfflineData() throws Exception {
        openSettings();
        storeOfflineTicket();
        // A token typed by hand becomes App.TOKEN and, like a device change, clears offline
        // tickets.
        prefs().edit().putString("skd.auth.Token", "new-token").apply();
        TestSupport.waitFor("token change", () -> "new-token".equals(App.TOKEN));
        assertEquals(0, offlineTickets());

        storeOfflineTicket();
        prefs().edit().putBoolean("skd.dev", true).apply();
        TestSupport.waitFor("dev mode", () -> App.DEV);
        // Reads the static skdService by reflection (null target), then the URL field of its
        // Service superclass, to see that dev mode switched it to the dev terminal endpoint.
        SkdService service = TestSupport.field(null, SkdService.class, "skdService");
        assertEquals("http://localhost:8090/dev/terminal", TestSupport.field(service, Service.class, "URL"));
        assertEquals(0, offlineTickets());
        // App.DEV is static, so it is reset by hand to keep dev mode out of other tests.
        App.DEV = false;
    }

    @Test
    public void bluetoothScannerSwitch() {
        openSettings();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Starting from a disabled adapter is what makes the later isEnabled check meaningful.
        adapter.disable();
        prefs().edit().putBoolean("skd.bt_scanner", true).apply();
        TestSupport.waitFor("bluetooth on", () -> App.KEYBOARD_INPUT);
        assertTrue(adapter.isEnabled());
        // Switching the preference off both clears App.KEYBOARD_INPUT and disables the adapter
        // again.
        prefs().edit().putBoolean("skd.bt_scanner", false).apply();
        TestSupport.waitFor("bluetooth off", () -> !App.KEYBOARD_INPUT);
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void buttonsStartUpdatesAndTerminalInfo() throws Exception {
        Settings settings = openSettings();
        // The update actions are preference rows, so no btnUpdateApp view exists on this screen.
        assertNull(settings.findViewById(R.id.btnUpdateApp));
        tap(settings, "skd.update.app");
        // Tapping the app-update row requests the app's version file, and completing that download
        // ends in the version_ok toast.
        assertEquals("http://localhost:8090/store/ru/evdetor/skd/qrscaner/qrscaner.ver", TestSupport.lastDownload(settings));
        TestSupport.completeDownload(settings);
        assertEquals(settings.getString(R.string.version_ok), ShadowToast.getTextOfLatestToast());
        tap(settings, "skd.update.scanner");
        // The scanner-update row requests the scanner's version file instead.
        assertEquals("http://localhost:8090/store/com/google/zxing/client/android/android.ver", TestSupport.lastDownload(settings));

        tap(settings, "skd.terminal.info");
        Intent info = shadowOf(settings).getNextStartedActivity();
        assertEquals(TerminalInformation_.class.getName(), info.getComponent().getClassName());
        // The info screen is built from the captured intent, and number 7, the hall name and the
        // entrance name come back from the server.
        TerminalInformation screen = Robolectric.buildActivity(TerminalInformation_.class, info).setup().get();
        TestSupport.waitFor("terminal info", () -> TestSupport.text(screen.number).equals("7"));
        assertEquals("Большой зал", TestSupport.text(screen.stage));
        assertEquals("Вход 1", TestSupport.text(screen.device));
    }

    @Test
    public void scannerUpdateEndsAfterLeavingSettings() throws Exception {
        // An installed scanner at 4.7.7 is older than the 4.7.8 the store reports in the start
        // tests, so the check goes on to download an APK.
        PackageInfo older = new PackageInfo();
        older.packageName = "com.google.zxing.client.android";
        older.versionName = "4.7.7";
        shadowOf(app.getPackageManager()).installPackage(older);
        // The controller is kept so the test can drive the lifecycle later.
        ActivityController<Settings_> screen = Robolectric.buildActivity(Settings_.class).setup();
        Settings settings = screen.get();
        TestSupport.waitFor("settings", () -> fragment(settings) != null);
        tap(settings, "skd.update.scanner");
        // The first completion delivers the version file and starts the APK download.
        TestSupport.completeDownload(settings);
        // The user leaves Settings while the APK downloads.
        screen.pause().stop().destroy();
        // The APK finishes only after Settings is destroyed, and the success toast still appears.
        TestSupport.completeDownload(settings);
        assertEquals(app.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void terminalInformationErrorClosesScreen() {
        // The wrong token makes the terminal lookup fail with the wrong-device-or-token message.
        TestSupport.provision(TestSupport.DEVICE, "wrong-token");
        TerminalInformation screen = Robolectric.buildActivity(TerminalInformation_.class).setup().get();
        Dialog error = TestSupport.waitForDialog("error");
        assertEquals(screen.getString(R.string.skd_WRONG_DEVICE_NAME_OR_TOKEN), TestSupport.message(error));
        // Confirming the error dialog finishes the screen.
        TestSupport.ok(error);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void provisioningStoresCredentialsForTheNextStart() throws Exception {
        // Credentials are emptied first, so any values seen later can only have come from the
        // provisioning intent.
        TestSupport.provision("", "");
        Intent intent = new Intent(app, ProvisionActivity.class).putExtra("device_id", "TERM-02")
                .putExtra("device_token", "6f5e-4d3c-2b1a-0f9e-8d7c6b5a");
        ProvisionActivity provision = Robolectric.buildActivity(ProvisionActivity.class, intent).setup().get();
        // The activity does its work during setup and finishes at once.
        assertTrue(provision.isFinishing());
        assertEquals("TERM-02", prefs().getString("skd.auth.Device", ""));
        // The default of true in getBoolean proves skd.dev was written as false, not merely left
        // absent.
        assertFalse(prefs().getBoolean("skd.dev", true));

        ((App) app).onCreate();
        // The line above reruns App.onCreate as a next start would, filling the static fields from
        // the stored preferences.
        assertEquals("TERM-02", App.DEVICE);
        assertEquals("6f5e-4d3c-2b1a-0f9e-8d7c6b5a", App.TOKEN);
        // A service built by init() with those credentials returns the terminal named Вход 1.
        assertEquals("Вход 1", SkdService.init().getSKDTerminalInfo().name);
    }
}
