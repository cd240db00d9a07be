/*
 * Client for the ticket-check SOAP service, kept as one shared static instance. it() creates that
 * instance on first use and authorizes it whenever it has no session id. Authorizing gets a token
 * from Authentificator and trades it with SessionService for that id. Each service method sends
 * the session id, and most also send the current local time, through callservice. callservice runs
 * Service.call and turns a SoapFault into a TerminalServiceException. Responses are mapped into
 * result objects, or into SoapList for lists. reloadpref refreshes the endpoint settings of the
 * shared instance without authorizing.
 */
package ru.evdetor.skd.qrscaner.service;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParserException;

import ru.evdetor.skd.qrscaner.components.DateFormat;
import ru.evdetor.skd.qrscaner.components.Sentry;
import ru.evdetor.skd.qrscaner.service.common.Authentificator;
import ru.evdetor.skd.qrscaner.service.common.SessionService;
import ru.evdetor.skd.qrscaner.service.common.components.complex.ExternalAuthException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.PerformanceInfo;
import ru.evdetor.skd.qrscaner.service.common.components.complex.SKDTerminalInfo;
import ru.evdetor.skd.qrscaner.service.common.components.complex.SessionServiceException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.SoapList;
import ru.evdetor.skd.qrscaner.service.common.components.complex.TerminalServiceException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.TicketCheckResult;
import ru.evdetor.skd.qrscaner.service.common.components.complex.TicketInfoOffline;
import ru.evdetor.skd.qrscaner.service.common.components.emuns.TerminalServiceErrors;
import ru.evdetor.skd.qrscaner.utils.statistic.SkdAnalyzeProcess;

public class SkdService extends Service implements ISkdService {
    private final static String SOAP_ACTION_PREFIX = "/";
    /**
     * Shared instance, assigned by it, init and reloadpref without any synchronization.
     */
    private static SkdService skdService;

    /**
     * Rereads the four properties into the existing instance and keeps its session; a newly
     * created instance has no session, so the next it() authorizes it.
     */
    public static void reloadpref() {
         if (skdService == null) {
            skdService = new SkdService();
         }

         skdService.NAMESPACE = prop("WebService.Namespace");
         skdService.URL = prop("WebService.Url");
         skdService.DOMAIN_AUTH = prop("WebService.Auth.Domain");
         skdService.DOMAIN_SKD = prop("WebService.Domain");
    }

    /**
     * A fresh instance is authorized by init; if that still leaves sessionId null, the check below
     * authorizes again. Authorization failures propagate to the caller.
     */
    public static SkdService it() throws ExternalAuthException, IOException, XmlPullParserException, SessionServiceException {
        if (skdService == null) {
            skdService = init();
        }

        if (!isAuthorized()) {
            skdService.authorize();
        }

        return skdService;
    }

    /**
     * Always replaces the shared instance, dropping any existing session. The new instance is
     * stored before authorize, so if authorize throws, the next it() finds it without a session
     * and retries.
     */
    public static SkdService init() throws ExternalAuthException, IOException, XmlPullParserException, SessionServiceException {
        SkdAnalyzeProcess.it("SkdService.Init");

        skdService = new SkdService();
        skdService.authorize();

        SkdAnalyzeProcess.it("SkdService.Init").finish();

        return skdService;
    }

    public static boolean isAuthorized() {
        // A session counts as valid only because its id is non-null; nothing here checks expiry.
        return skdService != null && skdService.sessionId != null;
    }

    private String DOMAIN_AUTH;
    private String DOMAIN_SKD;
    protected String authToken;
    protected String sessionId;

    /**
     * Reads the same properties as reloadpref, so Service.init must have loaded the config first.
     */
    public SkdService() {
        super();
        this.NAMESPACE = prop("WebService.Namespace");
        this.URL = prop("WebService.Url");
        this.DOMAIN_AUTH = prop("WebService.Auth.Domain");
        this.DOMAIN_SKD = prop("WebService.Domain");
    }

    /**
     * The token must come first, because SessionId takes it as input.
     */
    private void authorize() throws ExternalAuthException, IOException, XmlPullParserException, SessionServiceException {
        SkdAnalyzeProcess.it("SkdService.authorize");
        this.authToken = Authentificator.Token();
        this.sessionId = SessionService.SessionId(this.authToken);
        SkdAnalyzeProcess.it("SkdService.authorize").finish();
    }

    @Override
    public SKDTerminalInfo getSKDTerminalInfo() throws TerminalServiceException, IOException, XmlPullParserException {
        SkdAnalyzeProcess.it("SkdService.getSKDTerminalInfo");

        // Arguments follow the name/value pair layout that prepare expects.
        Object info = this.callservice("getSKDTerminalInfo", "sessionId", this.sessionId);
        SKDTerminalInfo terminalInfo = new SKDTerminalInfo().map(info);

        SkdAnalyzeProcess.it("SkdService.getSKDTerminalInfo").finish();

        return terminalInfo;
    }

    @Override
    public TicketCheckResult checkTicket(String barCode) throws TerminalServiceException, IOException, XmlPullParserException {
        SkdAnalyzeProcess.it("SkdService.checkTicket").extra("BarCode", barCode);

        // localTime is the device's current time, formatted by DateFormat.parseSoap for each
        // request.
        Object soap = this.callservice("checkTicket", "sessionId", this.sessionId, "barCode", barCode, "localTime", DateFormat.parseSoap(new Date()));
        TicketCheckResult result = new TicketCheckResult().map(soap);

        SkdAnalyzeProcess.it("SkdService.checkTicket").finish();

        return result;
    }

    @Override
    public TicketCheckResult checkTicketAndRegisterIn(String barCode) throws TerminalServiceException, IOException, XmlPullParserException {
        SkdAnalyzeProcess.it("SkdService.checkTicketAndRegisterIn").extra("BarCode", barCode);

        // The result object is created before the call, so a thrown exception simply discards it.
        TicketCheckResult result = new TicketCheckResult();
        Object soap = this.callservice("checkTicketAndRegisterIn", "sessionId", this.sessionId, "barCode", barCode, "localTime", DateFormat.parseSoap(new Date()));
        result.map(soap);

        SkdAnalyzeProcess.it("SkdService.checkTicketAndRegisterIn").finish();

        return result;
    }

    @Override
    public TicketCheckResult checkTicketAndRegisterOut(String barCode) throws TerminalServiceException, IOException, XmlPullParserException {
        SkdAnalyzeProcess.it("SkdService.checkTicketAndRegisterOut").extra("BarCode", barCode);

        TicketCheckResult result = new TicketCheckResult();
        Object soap = this.callservice("checkTicketAndRegisterOut", "sessionId", this.sessionId, "barCode", barCode, "localTime", DateFormat.parseSoap(new Date()));
        result.map(soap);

        SkdAnalyzeProcess.it("SkdService.checkTicketAndRegisterOut").finish();

        return result;
    }

    @Override
    public List<PerformanceInfo> getCheckablePerformancesInfo() throws TerminalServiceException, IOException, XmlPullParserException {
        SkdAnalyzeProcess.it("SkdService.getCheckablePerformancesInfo");

        // SoapList is itself the returned List; map fills it with PerformanceInfo elements built
        // from the response.
        SoapList<PerformanceInfo> performancesInfo = new SoapList(PerformanceInfo.class);
        Object soap = this.callservice("getCheckablePerformancesInfo", "sessionId", this.sessionId, "localTime", DateFormat.parseSoap(new Date()));
        performancesInfo.map(soap);

        SkdAnalyzeProcess.it("SkdService.getCheckablePerformancesInfo").finish();

        return performancesInfo;
    }

    @Override
    public List<TicketInfoOffline> getTicketsOnPerformance(long performanceId) throws TerminalServiceException, IOException, XmlPullParserException {
        SkdAnalyzeProcess.it("SkdService.getTicketsOnPerformance").extra("PerfId", String.valueOf(performanceId));

        SoapList<TicketInfoOffline> ticketsInfo = new SoapList(TicketInfoOffline.class);
        // Besides the session and time, the request carries performanceId as a long value.
        Object soap = this.callservice("getTicketsOnPerformance", "sessionId", this.sessionId, "performanceId", performanceId, "localTime", DateFormat.parseSoap(new Date()));
        ticketsInfo.map(soap);

        SkdAnalyzeProcess.it("SkdService.getTicketsOnPerformance").finish();

        return ticketsInfo;
    }

    @Override
    public void complaintTicket(int ticketId) throws TerminalServiceException, IOException, XmlPullParserException {
        SkdAnalyzeProcess.it("SkdService.complaintTicket");

        // The response is ignored; a failure shows only as a thrown exception.
        this.callservice("complaintTicket", "sessionId", this.sessionId, "ticketId", ticketId, "localTime", DateFormat.parseSoap(new Date()));

        SkdAnalyzeProcess.it("SkdService.complaintTicket").finish();
    }

    /**
     * Only a SoapFault is converted; IOException and XmlPullParserException from the transport
     * pass through unchanged.
     */
    private Object callservice(String method, Object ...par) throws IOException, XmlPullParserException, TerminalServiceException {
        SkdAnalyzeProcess.it(method);

        try {
            return super.call(method, par);
        } catch (SoapFault e) {
            TerminalServiceException exception = new TerminalServiceException();
            exception.setMessage(e.getMessage());
            // A fault whose detail names a TerminalServiceErrors constant keeps that code; any
            // other fault becomes SERVICE_FAILURE.
            exception.setError(faultCode(e, TerminalServiceErrors.class, TerminalServiceErrors.SERVICE_FAILURE));

            // Service.call has already reported the raw SoapFault to Sentry, so a fault is
            // reported twice: once raw and once as this exception.
            Sentry.captureException(exception);

            throw exception;
        } finally {
            // The record for this method name is finished on success and on every exception; it
            // sits inside the caller's own record, for example "checkTicket" within
            // "SkdService.checkTicket".
            SkdAnalyzeProcess.it(method).finish();
        }
    }
}
