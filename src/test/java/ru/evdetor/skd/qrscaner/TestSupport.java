package ru.evdetor.skd.qrscaner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.evdetor.skd.qrscaner.tasks.UpdateManager;
import skd.stub.SkdServer;

/** What the tests do as the Android host and the user: devices, server, waiting, dialogs. */
public final class TestSupport {
    public static final String DEVICE = "TERM-01";
    public static final String TOKEN = "1a2b-3c4d-5e6f-7a8b-9c0d1e2f";

    private TestSupport() {}

    /** For one test: the stand-in server, the host prepared, the scanner app installed and this device provisioned. */
    public static class Server extends ExternalResource {
        public SkdServer skd;

        @Override
        protected void before() throws Exception {
            skd = startServer();
            prepareHost();
            installScannerApp();
            provision(DEVICE, TOKEN);
        }

        @Override
        protected void after() {
            skd.stop();
        }
    }

    /** The stand-in server on the port the shipped settings name. */
    public static SkdServer startServer() throws Exception {
        return SkdServer.start(8090, Path.of("stubs/server/skd-data.properties"));
    }

    /** Stores the device's credentials as provisioning does and starts App again, as the next start would. */
    public static App provision(String device, String token) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("skd.auth.Device", device).putString("skd.auth.Token", token).commit();
        App app = (App) RuntimeEnvironment.getApplication();
        app.onCreate();
        return app;
    }

    /** The host's sounds, so that MediaPlayer.create finds them, and a clean update state. */
    public static void prepareHost() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        for (int id : new int[]{R.raw.fail, R.raw.success}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        resetUpdates();
    }

    /** UpdateManager runs one check at a time; the host's downloads never finish unless a test says so. */
    public static void resetUpdates() throws Exception {
        Field inProgress = UpdateManager.class.getDeclaredField("inProgress");
        inProgress.setAccessible(true);
        inProgress.set(null, false);
    }

    /** The URL of the newest download the context's DownloadManager was given. */
    public static String lastDownload(Context context) {
        return shadowOf(newestDownload(context)).getUri().toString();
    }

    private static DownloadManager.Request newestDownload(Context context) {
        ShadowDownloadManager shadow = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        return shadow.getRequest(shadow.getRequestCount() - 1);
    }

    /** Finishes the newest download as the host's DownloadManager does: fetched from its URL, failed unless HTTP 200. */
    public static void completeDownload(Context context) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(lastDownload(context)).openConnection();
        try (InputStream in = http.getResponseCode() == 200 ? http.getInputStream() : null) {
            completeDownload(context, in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Finishes the newest download with a file of that content (failed where it is null), then the completion broadcast. */
    public static void completeDownload(Context context, String content) throws Exception {
        DownloadManager.Request request = newestDownload(context);
        if (content == null) {
            shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        } else {
            File file = File.createTempFile("download", ".bin");
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            request.setDestinationUri(Uri.fromFile(file));
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void installScannerApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.zxing.client.android";
        info.versionName = "4.7.8";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until the condition holds, as background tasks report back. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** The newest dialog once it shows a message. */
    public static Dialog waitForDialog(String what) {
        waitFor(what, () -> message(ShadowDialog.getLatestDialog()) != null);
        return ShadowDialog.getLatestDialog();
    }

    public static String message(Dialog dialog) {
        if (dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog) return null;
        TextView text = dialog.findViewById(android.R.id.message);
        return text == null || text.getVisibility() != View.VISIBLE ? null : text.getText().toString();
    }

    public static void press(Dialog dialog, int which) {
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void ok(Dialog dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** A private field of the app's, such as a screen's sound. */
    public static <T> T field(Object owner, Class<?> declaring, String name) throws Exception {
        Field f = declaring.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
