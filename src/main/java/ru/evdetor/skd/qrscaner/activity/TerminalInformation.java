/*
 * Shows the terminal's building name, device name and number. A background task fetches them from
 * SkdService while an indeterminate progress dialog is shown. On success the three text views are
 * filled. On failure an alert shows a message chosen by exception type, and its OK button closes
 * the activity.
 */
package ru.evdetor.skd.qrscaner.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.xmlpull.v1.XmlPullParserException;

import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.service.SkdService;
import ru.evdetor.skd.qrscaner.service.common.components.complex.ExternalAuthException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.SKDTerminalInfo;
import ru.evdetor.skd.qrscaner.service.common.components.complex.SessionServiceException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.TerminalServiceException;

@SuppressLint("Registered") @EActivity(R.layout.activity_terminal_information)
public class TerminalInformation extends Wrapper {
  @ViewById TextView stage;
  @ViewById TextView device;
  @ViewById TextView number;

  @AfterViews public void afterViews() {
    new AsyncTask<Object, Object, SKDTerminalInfo>() {
      ProgressDialog pd;
      // Set on the background thread and read in onPostExecute; it holds the message shown when no
      // info was returned.
      String error;

      @Override protected void onPreExecute() {
        pd = new ProgressDialog(TerminalInformation.this);
        pd.setMessage("Получение информации о терминале");
        pd.setIndeterminate(true);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.show();
      }

      @Override protected SKDTerminalInfo doInBackground(Object... params) {
        try {
          // TerminalServiceException supplies its text directly, while the auth and session
          // exceptions return a string resource id that is resolved with getString.
          return SkdService.init().getSKDTerminalInfo();
        } catch (TerminalServiceException e) {
          error = e.human();
        } catch (IOException e) {
          error = getString(R.string.skd_error_io);
        } catch (XmlPullParserException e) {
          error = getString(R.string.skd_error_xml);
        } catch (ExternalAuthException e) {
          error = getString(e.human());
        } catch (SessionServiceException e) {
          error = getString(e.human());
        }

        // Reached only after a caught exception, so null always means error holds a message.
        return null;
      }

      @Override protected void onPostExecute(SKDTerminalInfo terminalInfo) {
        pd.dismiss();
        if (terminalInfo == null) {
          new AlertDialog.Builder(TerminalInformation.this)
                  .setMessage(error).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              TerminalInformation.this.finish();
            }
          }).show();
        } else {
          TerminalInformation.this.stage.setText(terminalInfo.buildingName);
          TerminalInformation.this.device.setText(terminalInfo.name);
          // The number is turned into a String because TextView.setText(int) would treat it as a
          // resource id.
          TerminalInformation.this.number.setText(String.valueOf(terminalInfo.number));
        }
      }
    }.execute();
  }
}
