/*
 * A background task that, under a progress dialog the user cannot cancel, checks the network and
 * loads the terminal info into App.Terminal. It yields (true, null) on success or (false, message)
 * on failure. Each caught exception is reported to Sentry. onProgressUpdate accepts two codes, one
 * to set a work range and one to advance it. onPostExecute only closes the dialog, so handling the
 * result is left to code that extends or runs the task.
 */
package ru.evdetor.skd.qrscaner.components;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.core.util.Pair;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.xmlpull.v1.XmlPullParserException;

import ru.evdetor.skd.qrscaner.App;
import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.service.SkdService;
import ru.evdetor.skd.qrscaner.service.common.components.complex.ExternalAuthException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.SessionServiceException;
import ru.evdetor.skd.qrscaner.utils.Network;

/**
 * Инициализация соединяения с сервером.
 */
public class InitConnectionOnline extends AsyncTask<Object, Object, Pair<Boolean, String>> {
  private Activity ctx;
  private ProgressDialog pd;

  public InitConnectionOnline(Activity ctx) {
    this.ctx = ctx;
  }

  @Override protected void onPreExecute() {
    super.onPreExecute();

    pd = new ProgressDialog(ctx);
    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    pd.setMessage("Инициализация сервиса");
    pd.setCancelable(false);
    pd.setIndeterminate(true);
    pd.show();
  }

  @Override protected Pair<Boolean, String> doInBackground(Object... params) {
    String error;
    try {
      // A null result from Network.ison counts as no network and gives a fixed message without any
      // server call.
      if (Network.ison(ctx) != null) {
        try {
          App.Terminal = SkdService.init().getSKDTerminalInfo();
          return Pair.create(true, null);
        } catch (ExternalAuthException e) {
          error = e.human(ctx);
          Sentry.captureException(e);
        } catch (SessionServiceException e) {
          error = e.human(ctx);
          Sentry.captureException(e);
        } catch (IOException e) {
          // A socket timeout, or a message starting "Unable to resolve host", gets the
          // network-specific text; any other I/O error gets the general I/O text.
          error = e instanceof SocketTimeoutException || (e.getMessage() != null && e.getMessage().startsWith("Unable to resolve host")) ?
                  ctx.getString(R.string.skd_error_io_net) :
                  ctx.getString(R.string.skd_error_io);
          Sentry.captureException(e);
        } catch (XmlPullParserException e){
          error = ctx.getString(R.string.skd_error_xml);
          Sentry.captureException(e);
        }
      } else {
        error = "Сеть не доступна";
      }
    } catch (Exception e) {
      error = e.getMessage() != null ? e.getMessage() : "Exception: " + Stack.mcaller(3);
      Sentry.captureException(e);
    }

    return Pair.create(false, error);
  }

  @Override protected void onProgressUpdate(Object... values) {
    super.onProgressUpdate(values);
    // values[0] picks the action. For example, publishProgress(-2, 10) makes the bar determinate
    // with a maximum of 10, and ten later publishProgress(0) calls fill it. Other codes are
    // ignored.
    switch ((int) values[0]) {
      case -2: // Установить диапазон работ
        pd.setProgress(0);
        pd.setMax(0);
        pd.setMax((int) values[1]);
        pd.setIndeterminate(false);
        break;
      case 0: // сделать шаг
        pd.incrementProgressBy(1);
        break;
    }
  }

  @Override protected void onPostExecute(Pair<Boolean, String> booleanStringPair) {
    super.onPostExecute(booleanStringPair);
    this.pd.dismiss();
  }
}
