/*
 * A preference screen that shows SettingsFragment and reacts to changes of four keys: token,
 * device, dev flag and Bluetooth scanner. For the first three it updates the matching static App
 * field and asks SkdService to reload its settings, and clean() drops offline data. A device
 * change also fetches a fresh token over HTTP on a background task. That task stores the token
 * under the token key and loads the terminal info into App.Terminal, then the screen recreates
 * itself. The listener is registered in afterViews and removed in onDestroy, so changes are seen
 * only while this screen exists.
 */
package ru.evdetor.skd.qrscaner.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.xmlpull.v1.XmlPullParserException;

import ru.evdetor.skd.qrscaner.App;
import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.components.BluetoothScanner;
import ru.evdetor.skd.qrscaner.components.HimProperties;
import ru.evdetor.skd.qrscaner.components.Log;
import ru.evdetor.skd.qrscaner.components.PerformanceInfoSql;
import ru.evdetor.skd.qrscaner.components.Sentry;
import ru.evdetor.skd.qrscaner.components.TicketInfoOfflineSql;
import ru.evdetor.skd.qrscaner.fragment.SettingsFragment;
import ru.evdetor.skd.qrscaner.service.SkdService;
import ru.evdetor.skd.qrscaner.service.common.components.complex.ExternalAuthException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.SessionServiceException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.TerminalServiceException;
import ru.evdetor.skd.qrscaner.tasks.UpdateManager;

@EActivity(R.layout.fragment_settings)
public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * One client, reused by every token request started from this screen.
   */
  private OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

  @ViewById public View btnUpdateApp;
  @ViewById public View btnUpdateScanner;
  @ViewById public View btnTerminalInfo;

  @AfterViews public void afterViews() {
    if (getActionBar() != null) {
      getActionBar().setHomeButtonEnabled(true);
    }

    // The fragment fills the whole content area, so the @ViewById buttons of the layout are not
    // what the user sees.
    getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setTitle("");
      actionBar.setHomeButtonEnabled(true);
    }
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences sprf, final String key) {
    switch (key) {
      case "skd.auth.Token":
        // The new token goes into App.TOKEN before SkdService reloads, and offline data is cleared
        // on every token change.
        App.TOKEN = sprf.getString(key, "");
        SkdService.reloadpref();
        clean();
        break;
      case "skd.auth.Device":
        // Offline data is cleared before the new device id is stored and before any token is
        // fetched.
        clean();
        App.DEVICE = sprf.getString(key, "");
        new AsyncTask<Context, String, String>() {
          @Override protected void onPreExecute() {
            Toast.makeText(getApplicationContext(), "Получение токена приложения...", Toast.LENGTH_SHORT).show();
          }

          @Override protected String doInBackground(Context... params) {
            String token = null;
            try {
              // The URL comes from the token.url entry of UpdateManager.properties, with "{0}"
              // replaced by the device id; for a template ending in "/token/{0}" and device "A1",
              // the request goes to ".../token/A1".
              HimProperties him = new HimProperties(getApplication(), UpdateManager.class);
              Response response = okHttpClient.newCall(new Request.Builder()
                      .url(him.getProperty("token.url", "").replace("{0}", App.DEVICE))
                      .header("User-Agent", App.HTTP_USER_AGENT).build()).execute();
              // Only a 200 reply with a non-empty body counts as a token; anything else returns
              // that body or null, and the UI reports that no token was found.
              if (response.code() == 200) {
                token = response.body().string();
                if (token.length() > 0) {
                  App.TOKEN = token;
                  // If this write changes the stored token, the registered listener also runs the
                  // token case above.
                  SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(Settings.this).edit();
                  sp.putString("skd.auth.Token", token);
                  sp.apply();

                  try {
                    // A failure to load terminal info is logged and reported but does not discard
                    // the token already saved.
                    App.Terminal = SkdService.init().getSKDTerminalInfo();
                  } catch (ExternalAuthException|SessionServiceException|XmlPullParserException|TerminalServiceException e) {
                    e.printStackTrace();
                    Log.e(this.getClass().getName(), e.getMessage());
                    Sentry.captureException(e);
                  }
                }
              }
              response.close();
            } catch (IOException e) {
              // Any I/O failure, including the body read, ends in the "token not found" toast.
              token = null;
            }

            return token;
          }

          @Override protected void onPostExecute(String token) {
            if (token != null && token.length() > 0) {
              Toast.makeText(getApplicationContext(), "Получен токен приложения " + token, Toast.LENGTH_SHORT).show();
              // Recreating the activity rebuilds the fragment, so the preference screen shows the
              // newly stored token.
              Settings.this.recreate();
            } else {
              Toast.makeText(getApplicationContext(), "Токен не найден", Toast.LENGTH_SHORT).show();
            }

            // Runs after both success and failure, so the service always picks up the current
            // preferences.
            SkdService.reloadpref();
          }
        }.execute();
        break;
      case "skd.dev":
        App.DEV = sprf.getBoolean(key, false);
        SkdService.reloadpref();
        clean();
        break;
      case "skd.bt_scanner":
        // The assignment stores the new flag in App.KEYBOARD_INPUT and also chooses the branch;
        // checkScanner may set the field to true again.
        if (App.KEYBOARD_INPUT = sprf.getBoolean(key, false)) {
          BluetoothScanner.on();
          BluetoothScanner.checkScanner(getApplicationContext());
        } else {
          BluetoothScanner.off();
        }
        break;
    }
  }

  @Override protected void onDestroy() {
    // A recreated screen registers itself again in afterViews.
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  /**
   * Очистка офлайн данных.
   */
  private void clean() {
    // clean() clears both tables only when the offline ticket table has rows. With zero tickets it
    // leaves any performance rows in place and shows no toast.
    PerformanceInfoSql pisql = new PerformanceInfoSql(this);
    TicketInfoOfflineSql tisql = new TicketInfoOfflineSql(this);

    if (tisql.total() > 0) {
      pisql.clear();
      tisql.clear();
      Toast.makeText(this, "Информация для работы оффлайн очищена.", Toast.LENGTH_LONG).show();
    }
  }
}
