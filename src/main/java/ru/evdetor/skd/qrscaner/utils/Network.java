/*
 * Static helpers that report connectivity through the system ConnectivityManager, probe a URL with
 * a blocking HTTP request on one shared OkHttpClient, and check that a URL's host resolves through
 * DNS. They share no state apart from that client and the gatherStatistic flag. The flag is set
 * when a task from gatherServiceStatistic starts executing and cleared by
 * finishGatherNetworkStatistic, which also sends an INFO event to Sentry.
 */
package ru.evdetor.skd.qrscaner.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.evdetor.skd.qrscaner.components.Sentry;

public class Network
{
    /**
     * Built once in the static initializer and reused by every isServiceAvail call.
     */
    private static OkHttpClient okHttpClient;

    private static boolean gatherStatistic = false;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        okHttpClient = builder.build();
    }

    /**
     * Returns null when the app may not read the network state: the SecurityException is reported
     * to Sentry instead of reaching the caller. Android also returns null here when there is no
     * active network.
     */
    public static NetworkInfo ison(Context ctx)
    {
        ConnectivityManager cms = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            return cms.getActiveNetworkInfo();
        } catch(SecurityException e) {
            Sentry.captureException(e);
            return null;
        }
    }

    public static boolean isWiFiOn(Context ctx)
    {
        ConnectivityManager cms = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cms.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    public static boolean isMobileOn(Context ctx)
    {
        ConnectivityManager cms = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device without a mobile radio has no such network.
        NetworkInfo mobile = cms.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobile != null && mobile.isConnected();
    }

    /**
     * Runs on the calling thread. It returns true whenever the response carries at least one
     * header, whatever the status code, so a 404 or 500 with headers still counts as available. An
     * IOException such as a timeout or an unknown host gives false.
     */
    public static boolean isServiceAvail(String serviceName)
    {
        final Request request = new Request.Builder().url(serviceName).build();

        // Closing the response in try-with-resources releases its connection back to the client.
        try (Response response = okHttpClient.newCall(request).execute()) {
            if(response.headers().size() > 0) {
                System.out.println(response.headers().toString());
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends no packet. It only checks that the string parses as a URL and that its host resolves,
     * and any exception, such as MalformedURLException or UnknownHostException, gives false.
     */
    public static boolean ping(String serviceName)
    {
        try {
            URL url = new URL(serviceName);
            InetAddress.getByName(url.getHost());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns a task that has not been started. startTime is taken when the task is created, not
     * when it is executed.
     */
    public static AsyncTask<String, String, Map<String, Long>> gatherServiceStatistic()
    {
        return new AsyncTask<String, String, Map<String, Long>>() {
            private long startTime = System.currentTimeMillis();

            @Override
            protected void onPreExecute() {
                gatherStatistic = true;
            }

            @Override
            protected void onPostExecute(Map<String, Long> stringLongMap) {
                super.onPostExecute(stringLongMap);
            }

            @Override
            protected Map<String, Long> doInBackground(String... strings) {
                return null;
            }
        };
    }


    public static void finishGatherNetworkStatistic()
    {
        gatherStatistic = false;
        Sentry.captureEvent(
                (new Sentry.SentryEventBuilder())
                        .addModule("Network", "-")
                        .setLevel(Sentry.SentryEventBuilder.SentryEventLevel.INFO)
                        .setMessage("NetworkStatistic")
        );
    }

}
