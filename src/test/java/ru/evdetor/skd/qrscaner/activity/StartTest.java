/*
 * Starts the app the way the launcher does and checks the start screen: whether a scanner app is
 * present decides whether online and offline scanning are enabled and whether the scanner install
 * button shows. start resolves the launcher activity from the package manager's launch intent
 * instead of naming Intro, so the manifest's launcher entry is exercised too. prepareHost runs
 * before each test. Downloads are observed with TestSupport.lastDownload and finished with
 * completeDownload, which walks the scanner install through its version file, its APK and the
 * installer intent.
 */
package ru.evdetor.skd.qrscaner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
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

/** The app's start through App and the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.prepareHost();
    }

    private Intro start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        try {
            // asSubclass fails fast if the launcher is not an Activity, and the cast to Intro
            // fails if some other activity is the launcher; a missing class becomes an
            // AssertionError.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            return (Intro) Robolectric.buildActivity(launcher, launch).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The start screen as the user sees it; the README's start command prints it. */
    static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            // Disabled text views get the недоступно suffix, so the printed screen also shows
            // which buttons are unavailable.
            System.out.println(indent + ((TextView) view).getText() + (view.isEnabled() ? "" : " (недоступно)"));
        }
        if (view instanceof ViewGroup) {
            // Each level of nesting adds two spaces, so the output mirrors the view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void startScreenWithScannerApp() {
        TestSupport.installScannerApp();
        Intro intro = start();

        System.out.println("=== Start screen ===");
        print(intro.findViewById(R.id.version).getRootView(), "");
        // The label, App.VER, the enabled scan buttons and the hidden install button all reflect a
        // scanner that is already installed.
        assertEquals("Версия 1.1.24", TestSupport.text(intro.version));
        assertEquals("1.1.24", App.VER);
        assertTrue(intro.online.isEnabled());
        assertTrue(intro.offline.isEnabled());
        assertEquals(View.GONE, intro.instScanner.getVisibility());
    }

    @Test
    public void urovoDeviceCountsAsScanner() {
        PackageInfo urovo = new PackageInfo();
        // Only the com.urovo.scanservice package is installed and no zxing app, yet online
        // scanning is enabled and no install is offered.
        urovo.packageName = "com.urovo.scanservice";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(urovo);
        Intro intro = start();
        assertTrue(intro.online.isEnabled());
        assertEquals(View.GONE, intro.instScanner.getVisibility());
    }

    @Test
    public void startScreenActions() throws Exception {
        TestSupport.installScannerApp();
        Context app = RuntimeEnvironment.getApplication();
        // An old qrscaner APK and an unrelated file are placed in the files directory; after setup
        // only notes.txt is left, so start-up removes the leftover APK and keeps other files.
        new File(app.getFilesDir(), "qrscaner-1.1.23.apk").createNewFile();
        new File(app.getFilesDir(), "notes.txt").createNewFile();
        ActivityController<Intro_> controller = Robolectric.buildActivity(Intro_.class).setup();
        Intro intro = controller.get();
        assertEquals(Arrays.asList("notes.txt"), Arrays.asList(app.getFilesDir().list()));

        // Resumed with a network: one update check, not again within six hours.
        String check = "http://localhost:8090/store/ru/evdetor/skd/qrscaner/qrscaner.ver";
        assertEquals(check, TestSupport.lastDownload(intro));
        TestSupport.resetUpdates();
        controller.pause().resume();
        // After resetUpdates and a pause and resume, the download manager still holds a single
        // request, so resuming did not queue another check.
        assertEquals(1, shadowOf((DownloadManager) intro.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        intro.onBackPressed();
        // Back is consumed here: the start screen does not finish.
        assertFalse(intro.isFinishing());

        // The version label opens the help screen and the diagnostic button opens CheckService.
        intro.version.performClick();
        assertEquals(HelpIntro.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        intro.findViewById(R.id.diagnostic).performClick();
        assertEquals(CheckService.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutScannerItsDownloadStarts() throws Exception {
        Intro intro = start();
        // With no scanner, both scan buttons are disabled and the install button shows but stays
        // disabled while the scanner's version file downloads.
        assertFalse(intro.online.isEnabled());
        assertFalse(intro.offline.isEnabled());
        assertEquals(View.VISIBLE, intro.instScanner.getVisibility());
        assertFalse(intro.instScanner.isEnabled());
        assertEquals("http://localhost:8090/store/com/google/zxing/client/android/android.ver", TestSupport.lastDownload(intro));

        // The body 4.7.8 with a trailing newline still gives a clean 4.7.8 in the APK path.
        TestSupport.completeDownload(intro, "4.7.8\n");
        assertEquals("http://localhost:8090/store/com/google/zxing/client/android/4.7.8/android-4.7.8.apk", TestSupport.lastDownload(intro));
        // Finishing the APK fires the package-archive install intent through the application
        // context, re-enables the button and shows the success toast.
        TestSupport.completeDownload(intro, "APK");
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(intro.instScanner.isEnabled());
        assertEquals(intro.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());

        TestSupport.installScannerApp();
        // Once the scanner is installed, tapping the button rechecks: scanning is enabled and the
        // button is hidden.
        intro.instScanner.performClick();
        assertTrue(intro.online.isEnabled());
        assertTrue(intro.offline.isEnabled());
        assertEquals(View.GONE, intro.instScanner.getVisibility());
    }
}
