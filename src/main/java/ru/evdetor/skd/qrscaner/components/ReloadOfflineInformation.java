/*
 * Refreshes the local offline copy of performances and tickets in the background. When
 * Network.ison(ctx) returns non-null, it connects via SkdService, stores the terminal info in
 * App.Terminal, empties both local tables, then stores each performance with its tickets. A
 * progress dialog created in onPreExecute is driven by publishProgress codes: -1 shows a
 * performance name, -2 resets the bar to a new maximum, and 0 advances it by one. onPostExecute
 * dismisses the dialog. Service, IO and XML errors become localized text in Result.error, and most
 * are also reported to Sentry.
 */
package ru.evdetor.skd.qrscaner.components;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import io.sentry.Sentry;
import ru.evdetor.skd.qrscaner.App;
import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.service.ISkdService;
import ru.evdetor.skd.qrscaner.service.SkdService;
import ru.evdetor.skd.qrscaner.service.common.components.complex.ExternalAuthException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.PerformanceInfo;
import ru.evdetor.skd.qrscaner.service.common.components.complex.SessionServiceException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.TerminalServiceException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.TicketInfoOffline;
import ru.evdetor.skd.qrscaner.utils.Network;

public class ReloadOfflineInformation extends AsyncTask<Object, Object, ReloadOfflineInformation.Result>
{
    /**
     * status is true only when every performance was processed; otherwise it is false and error
     * holds the text. offEvents counts all performances received, while offTickets counts only
     * tickets from performances whose ticket fetch succeeded.
     */
    protected static class Result
    {
        public Boolean status;
        public String error;

        public Integer offEvents = 0;
        public Integer offTickets = 0;
    }

    private Context ctx;
    private ProgressDialog pd;

    public ReloadOfflineInformation(Context ctx)
    {
        this.ctx = ctx;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        pd = new ProgressDialog(ctx);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("Инициализация сервиса");
        pd.setCancelable(false);
        // Stays indeterminate until the first -2 update gives the bar a maximum.
        pd.setIndeterminate(true);
        pd.show();
    }

    @Override
    protected ReloadOfflineInformation.Result doInBackground(Object[] objects)
    {
        ReloadOfflineInformation.Result rslt = new ReloadOfflineInformation.Result();
        try
        {
            if (Network.ison(ctx)!=null)
            {
                PerformanceInfoSql performanceSql = null;
                TicketInfoOfflineSql ticketSql = null;
                try {
                    ISkdService service = SkdService.init();
                    App.Terminal = service.getSKDTerminalInfo();

                    List<PerformanceInfo> liste = service.getCheckablePerformancesInfo();//Получаем список мероприятий

                    performanceSql = new PerformanceInfoSql(ctx);
                    ticketSql = new TicketInfoOfflineSql(ctx);

                    // Clearing happens only after the performance list has arrived, so a failure
                    // before that point leaves the old data in place. A failure later leaves only
                    // the performances stored so far.
                    performanceSql.clear();
                    ticketSql.clear();

                    // Includes performances whose ticket fetch fails, because each one is stored
                    // before its tickets are requested.
                    rslt.offEvents = liste.size();

                    for(PerformanceInfo p : liste)
                    {
                        this.publishProgress(-1, p.name);

                        performanceSql.add(p);

                        List<TicketInfoOffline> offlines = null;
                        try {
                            offlines = service.getTicketsOnPerformance(p.id);
                        } catch (TerminalServiceException ex) {
                            Log.e(ex.getClass().getName(), ex.human());
                            Sentry.captureException(ex);
                            // The performance stays stored without tickets, and the loop moves on
                            // to the next one.
                            continue;
                        } finally {
                            // Runs on both paths, so the bar is reset to zero first. On success it
                            // is then sized to the ticket count: for 25 tickets, (-2,0) is
                            // followed by (-2,25) and then 25 steps of code 0.
                            this.publishProgress(-2, 0);
                        }

                        this.publishProgress(-2, offlines.size());

                        for(TicketInfoOffline o: offlines)
                        {
                            // Tags each ticket with its performance id, which is stored as the
                            // last column.
                            o.z0_perf_id = p.id;
                            this.publishProgress(0);
                            rslt.offTickets++;
                        }

                        // Inserts this performance's tickets in a single transaction.
                        ticketSql.add(offlines);
                    }

                    rslt.status = true;
                    // The finally block below still runs and closes both helpers before this
                    // result is delivered.
                    return rslt;

                } catch (ExternalAuthException ex) {
                    rslt.error = ex.human(ctx);
                    Sentry.captureException(ex);
                } catch (SessionServiceException ex) {
                    rslt.error = ex.human(ctx);
                    Sentry.captureException(ex);
                } catch (IOException e) {
                    // Timeouts and unresolved hosts get the network-error text and are not sent to
                    // Sentry; every other IO error is.
                    if (e instanceof SocketTimeoutException || (e.getMessage() != null && e.getMessage().startsWith("Unable to resolve host")))
                        rslt.error = ctx.getString(R.string.skd_error_io_net);
                    else {
                        rslt.error = ctx.getString(R.string.skd_error_io);
                        Sentry.captureException(e);
                    }
                } catch (XmlPullParserException ex) {
                    rslt.error = ctx.getString(R.string.skd_error_xml);
                    Sentry.captureException(ex);
                } finally {
                    // Both helpers hold their own database connection.
                    if (performanceSql != null) performanceSql.close();
                    if (ticketSql != null) ticketSql.close();
                }
            }
            else
            {
                rslt.error = "Сеть не доступна";
            }
        }
        catch (Exception ex)
        {
            // When the exception has no message, the text is built from Stack.mcaller(3).
            rslt.error = ex.getMessage()!=null ? ex.getMessage() : "Exception: " + Stack.mcaller(3);
            Sentry.captureException(ex);
        }

        // Every failure path reaches here.
        rslt.status = false;
        return rslt;
    }

    @Override
    protected void onProgressUpdate(Object[] values)
    {
        super.onProgressUpdate(values);
        // values[0] is a boxed Integer, and the cast unboxes it.
        switch ((int)values[0])
        {
            case 0:
                pd.incrementProgressBy(1);
                break;
            case -1:
                pd.setMessage(ctx.getString(R.string.main_tabs_scan_offline_Load_perfs, values[1]));
                break;
            case -2:
                pd.setProgress(0);
                pd.setMax(0);
                pd.setMax((int)values[1]);
                pd.setIndeterminate(false);
                break;
        }
    }

    @Override
    protected void onPostExecute(final ReloadOfflineInformation.Result rslt)
    {
        super.onPostExecute(rslt);
        // The dialog is dismissed on both success and failure.
        pd.dismiss();
    }
}
