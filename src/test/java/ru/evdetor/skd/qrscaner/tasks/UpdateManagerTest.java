/*
 * Runs UpdateManager.start for one package at a time and follows its downloads: first the version
 * file, then, when the store's version is newer than the installed one, the APK, ending in an
 * ACTION_VIEW install intent. Each outcome that reaches the OnResult callback is recorded in
 * results, so the tests can check how many callbacks fired and in what order. A server is started
 * before each test and stopped after it, and prepareHost runs once the server is up.
 */
package ru.evdetor.skd.qrscaner.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.TestSupport;
import skd.stub.SkdServer;

/** The version file, the APK download and the installer, from the stand-in server's store. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    Context app = RuntimeEnvironment.getApplication();
    List<String> results = new ArrayList<>();
    /**
     * Each callback appends one word, so the list gives the number and order of outcomes.
     */
    UpdateManager.OnResult onResult = new UpdateManager.OnResult() {
        @Override public void onSuccess() { results.add("success"); }
        @Override public void onError(Throwable err) { results.add("error"); }
    };

    SkdServer skd;

    @Before
    public void setUp() throws Exception {
        skd = TestSupport.startServer();
        TestSupport.prepareHost();
    }

    @After
    public void tearDown() {
        skd.stop();
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        UpdateManager.start(app, "com.google.zxing.client.android", onResult);
        assertEquals("http://localhost:8090/store/com/google/zxing/client/android/android.ver", TestSupport.lastDownload(app));
        TestSupport.completeDownload(app);
        // The version file reports 4.7.8, so an APK under that version's folder is requested next.
        assertEquals("http://localhost:8090/store/com/google/zxing/client/android/4.7.8/android-4.7.8.apk", TestSupport.lastDownload(app));
        TestSupport.completeDownload(app);

        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(List.of("success"), results);
    }

    @Test
    public void sameVersionFailedDownloadAndErrors() throws Exception {
        UpdateManager.start(app, "ru.evdetor.skd.qrscaner", onResult);
        TestSupport.completeDownload(app);
        // For the app's own package the versions match: a version_ok toast, no installer and no
        // callback entry.
        assertEquals(app.getString(R.string.version_ok), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A package absent from the store fails its download, and the toast starts with
        // download_error followed by details.
        UpdateManager.start(app, "ru.evdetor.skd.absent", onResult);
        TestSupport.completeDownload(app);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.download_error)));

        UpdateManager.start(app, "ru.evdetor.skd.qrscaner", onResult);
        // An empty version body also counts as an error.
        TestSupport.completeDownload(app, "");
        // The two errors come from the absent package and the empty body; the same-version check
        // added nothing.
        assertEquals(List.of("error", "error"), results);
    }
}
