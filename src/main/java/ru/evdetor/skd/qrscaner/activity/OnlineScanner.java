/*
 * Online ticket-checking screen built on the shared scanner activity. Opening it runs
 * InitConnectionOnline, and a failure shows a dialog that closes the activity. Each barcode passed
 * in by the base class goes to SkdService on a background task, as an entry or an exit check
 * depending on skdEvent. The result fills the ticket fields and triggers the green or red
 * feedback. One second later checkComplete re-enables input. If the server reports
 * EXTERNAL_SESSION_NOT_FOUND, recheckCode is set and the connection is set up again, and its
 * success callback repeats the same check.
 */
package ru.evdetor.skd.qrscaner.activity;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import java.io.IOException;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.xmlpull.v1.XmlPullParserException;

import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.components.DateFormat;
import ru.evdetor.skd.qrscaner.components.InitConnectionOnline;
import ru.evdetor.skd.qrscaner.components.Log;
import ru.evdetor.skd.qrscaner.components.Sentry;
import ru.evdetor.skd.qrscaner.service.SkdService;
import ru.evdetor.skd.qrscaner.service.common.components.complex.ExternalAuthException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.SessionServiceException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.TerminalServiceException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.TicketCheckResult;
import ru.evdetor.skd.qrscaner.service.common.components.emuns.TerminalServiceErrors;
import ru.evdetor.skd.qrscaner.service.common.components.emuns.TicketCheckResultCode;
import ru.evdetor.skd.qrscaner.tasks.ComplainAsyncTask;
import ru.evdetor.skd.qrscaner.utils.statistic.SkdAnalyzeProcess;

@EActivity(R.layout.onlinescanner)
public class OnlineScanner extends Scanner {

    /**
     * Online-mode indicator, made visible on every call to initiateScanner, including the
     * reconnect after a lost session.
     */
    @ViewById(R.id.online) View modeOnline;

    /**
     * Set only when a check fails with EXTERNAL_SESSION_NOT_FOUND; the InitConnectionOnline
     * success callback reads it to rerun checkCode once the session exists again.
     */
    private boolean recheckCode = false;

    @Override
    protected void initiateScanner() {
        modeOnline.setVisibility(View.VISIBLE);
        checkProgress.setVisibility(View.INVISIBLE);

        // The task yields a Pair: first is the success flag and second is the message shown on
        // failure. Pressing OK on the error dialog finishes the activity.
        new InitConnectionOnline(this) {
            @Override
            protected void onPostExecute(Pair<Boolean, String> result) {
                super.onPostExecute(result);
                if (!result.first) {
                    new AlertDialog.Builder(OnlineScanner.this)
                            .setTitle(R.string.error)
                            .setMessage(result.second).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            OnlineScanner.this.finish();
                        }
                    })
                            .show();
                }
                else if (OnlineScanner.this.recheckCode) {
                    OnlineScanner.this.checkCode();
                }
            }
        }.execute();
    }

    @Override
    protected void checkCode() {
        // Cleared on every check, so only a check that hits the session error again arms another
        // retry.
        recheckCode = false;

        // Attaches the barcode and event to the statistic process for this operation; the finally
        // block of onPostExecute finishes it.
        SkdAnalyzeProcess.it(STATISTIC_OPERATION_NAME).extra("BarCode", this.skdBarcode).extra("Event", this.skdEvent);

        checkProgress.setVisibility(View.VISIBLE);
        information.setText("Проверка бар кода № " + this.skdBarcode + "\n");
        // Disables the scan button and keyboard input while the request runs; checkComplete(true)
        // turns them back on.
        this.updateControl(false);
        // Clears the previous ticket's fields so a failed check never leaves the last ticket's
        // data on screen.
        showname.setText("");
        buildname.setText("");
        showdate.setText("");
        ticketsection.setText("");
        ticketplace.setText("");
        pushkinTicket.setText("");
        spectatorName.setText("");
        spectatorDocumentNumber.setText("");

        // The background step returns null on success or the caught exception. The fields result,
        // alert and ok_msg are written in doInBackground and read in onPostExecute on the UI
        // thread.
        new AsyncTask<Object, Void, Throwable>() {

            private TicketCheckResult result;
            private String alert;
            private String ok_msg;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Throwable doInBackground(Object[] args) {
                String barcode = (String) args[0];
                try {
                    // skdEvent is set by the base class before checkCode runs. Any value other
                    // than EVENT_IN or EVENT_OUT leaves result null, which onPostExecute reports
                    // as an unknown error code.
                    switch (OnlineScanner.this.skdEvent) {
                        case Scanner.EVENT_IN:
                            result = SkdService.it().checkTicketAndRegisterIn(barcode);
                            // ok_msg is set only for OK, so it differs between entry and exit. For
                            // every other code it stays null and is never shown.
                            if (result.code == TicketCheckResultCode.OK) {
                                ok_msg = getString(R.string.TicketCheckResultCode_OK_in);
                            }
                            break;

                        case Scanner.EVENT_OUT:
                            result = SkdService.it().checkTicketAndRegisterOut(barcode);
                            if (result.code == TicketCheckResultCode.OK) {
                                ok_msg = getString(R.string.TicketCheckResultCode_OK_out);
                            }
                            break;
                    }
                }
                catch (IOException | XmlPullParserException ex) {
                    alert = "Ошибка доступа к системе СКД";
                    Log.e(this.getClass().getName(), "Ошибка СКД: " + ex.getMessage());
                    Sentry.captureException(ex);
                    return ex;
                }
                catch (ExternalAuthException ex) {
                    alert = "Ошибка авторизациии: " + ex.getMessage() + "\nПроверьте настройки приложения";
                    Log.e(this.getClass().getName(), "Ошибка СКД: " + ex.getMessage());
                    Sentry.captureException(ex);
                    return ex;
                }
                catch (SessionServiceException ex) {
                    alert = "Ошибка получения сессии приложения: " + ex.getMessage() + "\nПроверьте настройки приложения";
                    Log.e(this.getClass().getName(), "Ошибка СКД: " + ex.getMessage());
                    Sentry.captureException(ex);
                    return ex;
                }
                catch (TerminalServiceException ex) {
                    // A lost external session sets no alert and is neither logged nor reported,
                    // because onPostExecute recovers from it silently by reconnecting.
                    if (ex.getError() == TerminalServiceErrors.EXTERNAL_SESSION_NOT_FOUND) {
                        return ex;
                    }
                    alert = "Ошибка: " + ex.human() + "\n";
                    Log.e(this.getClass().getName(), "Ошибка СКД: " + ex.getMessage());
                    Sentry.captureException(ex);
                    return ex;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Throwable ex) {
                try {
                    // Reconnect path: initiateScanner runs InitConnectionOnline again and, with
                    // recheckCode set, calls checkCode for the same barcode. The finally block
                    // still runs on this early return.
                    if (ex instanceof TerminalServiceException && ((TerminalServiceException) ex).getError() == TerminalServiceErrors.EXTERNAL_SESSION_NOT_FOUND) {
                        recheckCode = true;
                        OnlineScanner.this.initiateScanner();
                        return;
                    }
                    if (alert != null) {
                        new android.app.AlertDialog.Builder(OnlineScanner.this)
                                .setMessage(alert)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    }
                    // Covers every caught exception and the unknown-event case. The background
                    // stays red and the unknown-code message replaces the progress text.
                    if (result == null || result.code == null) {
                        checkProgress.setVisibility(View.INVISIBLE);
                        OnlineScanner.this.information.setText("Ошибка СКД: неизвестный код ошибки.");
                        OnlineScanner.this.skdCheckNegative();
                        return;
                    }
                    // Ticket details are shown whenever the server returns them, even for
                    // rejecting codes. ticketId is kept for a later complaint.
                    if (result.ticketInfo != null) {
                        OnlineScanner.this.ticketId = result.ticketInfo.id;
                        checkProgress.setVisibility(View.INVISIBLE);
                        showname.setText(result.ticketInfo.performanceInfo.name);
                        buildname.setText(result.ticketInfo.performanceInfo.hallName);
                        // A missing performance time shows a fixed placeholder instead of a
                        // formatted date.
                        showdate.setText(result.ticketInfo.performanceInfo.dateTime == null ? "Дата не указана" : DateFormat.parse(result.ticketInfo.performanceInfo.dateTime));

                        ticketsection.setText(result.ticketInfo.sectionName);
                        ticketplace.setText("ряд: " + result.ticketInfo.line + ", место: " + result.ticketInfo.place);
                        // The complaint button appears only for tickets flagged specialPayment and
                        // is hidden otherwise, so it never carries over from the previous ticket.
                        if (result.ticketInfo.specialPayment) {
                            pushkinTicket.setText("Внимание! Билет куплен в рамках программы \"Пушкинская карта\"");
                            OnlineScanner.this.btnComplaint.setVisibility(View.VISIBLE);
                        } else {
                            OnlineScanner.this.btnComplaint.setVisibility(View.GONE);
                        }

                        spectatorName.setText(result.ticketInfo.spectatorName);
                        spectatorDocumentNumber.setText(result.ticketInfo.spectatorDocumentNumber);
                    }
                    if (result.code == TicketCheckResultCode.OK) {
                        checkProgress.setVisibility(View.INVISIBLE);
                        information.setText(ok_msg);
                        OnlineScanner.this.skdCheckPositive();
                        return;
                    }
                    // Maps each rejecting code to its message. A code not listed keeps the
                    // "checking barcode" text set at the start, but still gets negative feedback
                    // below.
                    if (result.code == TicketCheckResultCode.PERFORMANCES_NOT_FOUND) {
                        information.setText(getString(R.string.TicketCheckResultCode_PERFORMANCES_NOT_FOUND));
                    }
                    else if (result.code == TicketCheckResultCode.TICKET_NOT_FOUND) {
                        information.setText(getString(R.string.TicketCheckResultCode_TICKET_NOT_FOUND));
                    }
                    else if (result.code == TicketCheckResultCode.TICKET_PERFORMANCE_MISMATCH) {
                        information.setText(getString(R.string.TicketCheckResultCode_TICKET_PERFORMANCE_MISMATCH));
                    }
                    else if (result.code == TicketCheckResultCode.PASSAGE_IMPOSSIBLE) {
                        // Appends the previous passage time from passageInfo. The release button
                        // lets the operator rerun the same barcode as an exit (EVENT_OUT).
                        information.setText(getString(R.string.TicketCheckResultCode_PASSAGE_IMPOSSIBLE) + " " + DateFormat.parse(result.ticketInfo.passageInfo.dateTime));
                        btnRelease.setVisibility(View.VISIBLE);
                    }
                    else if (result.code == TicketCheckResultCode.RETURNED) {
                        information.setText(getString(R.string.TicketCheckResultCode_RETURNED));
                    }
                    else if (result.code == TicketCheckResultCode.REJECTED) {
                        information.setText(getString(R.string.TicketCheckResultCode_REJECTED));
                    }

                    checkProgress.setVisibility(View.INVISIBLE);
                    OnlineScanner.this.skdCheckNegative();
                }
                finally {
                    // Runs after every outcome, including the early returns. It waits 1000 ms on a
                    // background thread, then calls checkComplete(true) on the UI thread, so input
                    // stays blocked while the colour and sound play.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void unused) {
                            OnlineScanner.this.checkComplete(true);
                        }
                    }.execute();

                    SkdAnalyzeProcess.it(STATISTIC_OPERATION_NAME).finish();
                }
            }
        }.execute(this.skdBarcode);

    }

    @Override
    protected void complain() {
        // Sends a complaint for the ticketId stored by the last check that returned ticket
        // details.
        new ComplainAsyncTask(this, ticketId).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
