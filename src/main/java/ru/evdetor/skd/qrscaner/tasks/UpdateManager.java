/*
 * Checks a remote store for a newer version of an installed package and, if one exists, downloads
 * its APK and hands it to the system installer. start queues a download of a small version file
 * through DownloadManager and registers BroadcastReceiverCheck. That receiver compares the file's
 * first line with the installed versionName and, if they differ, calls update, which queues the
 * APK and registers BroadcastReceiverUpdate to launch the install intent. The static inProgress
 * flag is shared by all these steps: start sets it and the finishing paths clear it.
 */
package ru.evdetor.skd.qrscaner.tasks;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Scanner;

import ru.evdetor.skd.qrscaner.App;
import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.components.HimProperties;
import ru.evdetor.skd.qrscaner.components.Log;
import ru.evdetor.skd.qrscaner.components.Sentry;

public class UpdateManager {
    /**
     * Process-wide guard: a start call made while a check or download is pending returns at once
     * without calling OnResult.
     */
    private static boolean inProgress = false;

    UpdateManager() {
    }

    public static void start(final Context ctx, final String app, OnResult onResult) {
        if (inProgress) {
            return;
        }
        inProgress = true;
        try {
            // узнаем текущую версию приложениея
            HimProperties props = new HimProperties(ctx, UpdateManager.class);
            // Stays empty when the package is not installed, so any version read from the server
            // differs and leads to an update.
            String cver = "";
            try {
                cver = ctx.getPackageManager().getPackageInfo(app, 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // загружаем с сервера файл с актуальной версией
            String storeUrl = props.getProperty("update.store-url");
            // Last dotted segment of the package name: "ru.evdetor.skd.qrscaner" gives "qrscaner".
            // For a name without dots, lastIndexOf returns -1, so the whole name is used.
            String appFileName = app.substring(app.lastIndexOf(".") + 1);
            // The store path mirrors the package name. For the example above the URL is storeUrl +
            // "ru/evdetor/skd/qrscaner/" + the update.app-ver pattern with {0} set to "qrscaner";
            // no separator is added after storeUrl.
            String jurl = storeUrl + app.replace(".", "/") + "/" + MessageFormat.format(props.getProperty("update.app-ver"), appFileName);
            long did = download(ctx, jurl);
            // The receiver gets every download-complete broadcast on the device and finds its own
            // download through the enqueue id passed here.
            ctx.registerReceiver(new BroadcastReceiverCheck(did, cver, app, onResult), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception ex) {
            Log.e("Exception", ex.getMessage());
            Sentry.captureException(ex);
            // Any failure while reading properties, building the URL, queueing or registering
            // releases the guard and goes to the caller's onError.
            inProgress = false;
            onResult.onError(ex);
        }
    }

    private static void update(Context ctx, String app, String ver, OnResult onResult) {
        try {
            HimProperties props = new HimProperties(ctx, UpdateManager.class);
            String storeUrl = props.getProperty("update.store-url");
            String appName = app.substring(app.lastIndexOf(".") + 1);
            // The APK name comes from the update.app-name pattern with {0} set to the last package
            // segment and {1} to the new version. The file sits in a per-version folder: storeUrl
            // + package path + ver + "/" + apkName.
            String apkName = MessageFormat.format(props.getProperty("update.app-name"), appName, ver);
            String jurl = storeUrl + app.replace(".", "/") + "/" + ver + "/" + apkName;
            long did = download(ctx, jurl);
            ctx.registerReceiver(new BroadcastReceiverUpdate(did, onResult), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception ex) {
            Log.e("Exception", ex.getMessage());
            Sentry.captureException(ex);
            inProgress = false;
        }
    }

    /**
     * Queues the request with the app's User-Agent header and returns at once with the
     * DownloadManager id. The receivers later use that id to look up this download's status.
     */
    private static long download(Context ctx, String url) {
        DownloadManager downloadmanager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.addRequestHeader("User-Agent", App.HTTP_USER_AGENT);
        return downloadmanager.enqueue(request);
    }

    /**
     * onSuccess is called only after the installer activity has been started. onError covers
     * failures to build the request, download the file or read it. When the installed version
     * already matches, neither callback runs; only a toast appears.
     */
    public interface OnResult {
        void onSuccess();

        void onError(Throwable err);
    }

    /**
     * Handles completion of the version-file download started by start. It holds the installed
     * version, the package name and the callback, which are needed to decide whether to begin the
     * APK download.
     */
    private static class BroadcastReceiverCheck extends BroadcastReceiver {
        private long enqueueId;
        private String cver;
        private String app;
        private OnResult onResult;

        public BroadcastReceiverCheck(long id, String cver, String app, OnResult onResult) {
            this.enqueueId = id;
            this.cver = cver;
            this.app = app;
            this.onResult = onResult;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    // Because every completed download triggers this receiver, the state is looked
                    // up by its own id. While that download is still pending or running, neither
                    // status branch below matches and the receiver stays registered for the next
                    // broadcast.
                    q.setFilterById(enqueueId);
                    DownloadManager downloadmanager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = downloadmanager.query(q);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = c.getInt(columnIndex);
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            try (ParcelFileDescriptor file = context.getContentResolver().openFileDescriptor(Uri.parse(uriString), "r");
                                 Scanner scanner = new Scanner(new FileInputStream(file.getFileDescriptor()))) {
                                // Only the first line counts, compared as an exact string, so an
                                // installed "1.2" and a file with "1.2.0" differ and start an
                                // update. An empty file makes nextLine throw
                                // NoSuchElementException; the finally block still unregisters, and
                                // the outer catch reports the error.
                                String nver = scanner.nextLine();
                                if (!cver.equals(nver)) {
                                    // The update download keeps the guard until it ends.
                                    update(context, app, nver, onResult);
                                } else {
                                    inProgress = false;
                                    Toast.makeText(context, context.getString(R.string.version_ok), Toast.LENGTH_LONG).show();
                                }
                            } catch (IOException ex) {
                                inProgress = false;
                                Sentry.captureException(ex);
                                onResult.onError(ex);
                            } finally {
                                // Runs on every outcome of the read: the version matched, update
                                // was called, or the read failed.
                                context.unregisterReceiver(this);
                            }
                        } else if (DownloadManager.STATUS_FAILED == status) {
                            inProgress = false;
                            context.unregisterReceiver(this);
                            // The reason is read as text. A null value becomes "unknown" so the
                            // toast is never left with a blank reason.
                            String error = c.getString(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                            String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                            if (error == null) {
                                error = "unknown";
                            }
                            Toast.makeText(context, context.getString(R.string.download_error) + " (" + uri + "). ERROR: " + error, Toast.LENGTH_LONG).show();
                            onResult.onError(new IOException(context.getString(R.string.download_error) + " (" + uri + ")"));
                        }
                    }
                    c.close();
                }
            } catch (Exception e) {
                // Catches any other failure, including one escaping the inner block. It releases
                // the guard, shows a toast and passes the error to onError.
                inProgress = false;
                Toast.makeText(context, "Не удалось получить информацию об обновлении: " + e.getMessage(), Toast.LENGTH_LONG).show();
                Sentry.captureException(e);
                onResult.onError(e);
            }
        }
    }

    /**
     * Handles completion of the APK download queued by update and launches the system package
     * installer on the downloaded file.
     */
    private static class BroadcastReceiverUpdate extends BroadcastReceiver {
        private long enqueueId;
        private OnResult onResult;

        public BroadcastReceiverUpdate(long id, OnResult onResult) {
            this.enqueueId = id;
            this.onResult = onResult;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(enqueueId);
                    DownloadManager downloadmanager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = downloadmanager.query(q);
                    // Only a successful download with this id starts the installer. A download
                    // that is still running falls through both branches and waits for a later
                    // broadcast.
                    if (c.moveToFirst() && DownloadManager.STATUS_SUCCESSFUL == c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                        } else {
                            String fileName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                            uri = Uri.fromFile(new File(fileName));
                        }
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        install.setDataAndType(uri, "application/vnd.android.package-archive");
                        // NEW_TASK is needed to start an activity from a receiver's context.
                        // READ_URI_PERMISSION lets the installer open the content URI.
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(install);
                        // Unregistering, clearing the guard and onSuccess all run after
                        // startActivity. If startActivity throws, they are skipped and the catch
                        // below runs instead.
                        context.unregisterReceiver(this);
                        inProgress = false;
                        onResult.onSuccess();
                    } else if (c.getCount() > 0 && DownloadManager.STATUS_FAILED == c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                        context.unregisterReceiver(this);
                        inProgress = false;
                        onResult.onError(new IOException(context.getString(R.string.download_error)));
                    }
                    c.close();
                }
            } catch (Exception e) {
                // Shows the failure and reports it to Sentry and onError. This handler does not
                // touch inProgress.
                Toast.makeText(context, "Не удалось установить: " + e.getMessage(), Toast.LENGTH_LONG).show();
                Sentry.captureException(e);
                onResult.onError(e);
            }
        }
    }
}
