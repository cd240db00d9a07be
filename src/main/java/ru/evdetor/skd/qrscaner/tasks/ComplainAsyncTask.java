/*
 * Sends a complaint about one ticket to the access-control service on a background thread and, on
 * failure, shows a dialog whose message depends on the exception type. doInBackground makes the
 * service call and sets the alert field, then onPostExecute runs on the UI thread and shows the
 * dialog only if alert was set. Failures are logged and sent to Sentry, except a
 * TerminalServiceException with EXTERNAL_SESSION_NOT_FOUND, which is returned with no alert and no
 * report.
 */
package ru.evdetor.skd.qrscaner.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.components.Log;
import ru.evdetor.skd.qrscaner.components.Sentry;
import ru.evdetor.skd.qrscaner.service.SkdService;
import ru.evdetor.skd.qrscaner.service.common.components.complex.ExternalAuthException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.SessionServiceException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.TerminalServiceException;
import ru.evdetor.skd.qrscaner.service.common.components.emuns.TerminalServiceErrors;

public class ComplainAsyncTask extends AsyncTask<Object, Void, Throwable> {
    private final Context context;
    private final int ticketId;

    /**
     * Dialog text, written in doInBackground and read in onPostExecute; it stays null on success
     * and in the silent terminal-error case, so no dialog appears then.
     */
    private String alert;

    public ComplainAsyncTask(Context context, int ticketId) {
        this.context = context;
        this.ticketId = ticketId;
    }

    @Override
    protected Throwable doInBackground(Object... objects) {
        try {
            SkdService
                    .it()
                    .complaintTicket(ticketId);
        } catch (IOException | XmlPullParserException e) {
            alert = "Ошибка доступа к системе СКД";
            captureException(e);
            return e;
        } catch (ExternalAuthException e) {
            alert = "Ошибка авторизациии: " + e.getMessage() + "\nПроверьте настройки приложения";
            captureException(e);
            return e;
        } catch (SessionServiceException e) {
            alert = "Ошибка получения сессии приложения: " + e.getMessage() + "\nПроверьте настройки приложения";
            captureException(e);
            return e;
        } catch (TerminalServiceException e) {
            // For this error the method returns before setting alert or calling captureException,
            // so the user sees nothing.
            if (e.getError() == TerminalServiceErrors.EXTERNAL_SESSION_NOT_FOUND)
                return e;
            alert = "Ошибка: " + e.human() + "\n";
            captureException(e);
            return e;
        }
        // null means success. onPostExecute only checks alert, not the returned Throwable.
        return null;
    }

    @Override
    protected void onPostExecute(Throwable throwable) {
        super.onPostExecute(throwable);
        if (alert != null) {
            showAlert();
        }
    }

    private void showAlert() {
        new AlertDialog.Builder(context)
                .setMessage(alert)
                .setPositiveButton(R.string.button_ok, (p1, p2) -> p1.dismiss())
                .create()
                .show();
    }

    /**
     * Logs only the message under this class name, while Sentry receives the whole exception.
     */
    private void captureException(Throwable e) {
        Log.e(this.getClass().getName(), "Ошибка СКД: " + e.getMessage());
        Sentry.captureException(e);
    }
}
