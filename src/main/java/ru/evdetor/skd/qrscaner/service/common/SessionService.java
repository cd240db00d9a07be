/*
 * Exchanges an auth token for a session id through a SOAP service configured by the
 * WebService.Sess properties. SessionId creates a fresh instance per call and runs getSessionId,
 * which sends the token as the single authToken argument, times the request and returns the
 * response's first property as text. A SoapFault becomes a SessionServiceException holding the
 * fault message and a SessionServiceErrors value; other exceptions reach the caller as they are.
 */
package ru.evdetor.skd.qrscaner.service.common;

import java.io.IOException;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

import ru.evdetor.skd.qrscaner.service.Service;
import ru.evdetor.skd.qrscaner.service.common.components.complex.SessionServiceException;
import ru.evdetor.skd.qrscaner.service.common.components.emuns.SessionServiceErrors;
import ru.evdetor.skd.qrscaner.utils.statistic.SkdAnalyzeProcess;

public class SessionService extends Service {

    private SessionService() {
        super();
        NAMESPACE = prop("WebService.Sess.Namespace");
        URL = prop("WebService.Sess.Url");
    }

    public static String SessionId(String authToken) throws SessionServiceException, XmlPullParserException, IOException {
        return (new SessionService()).getSessionId(authToken);
    }
    private String getSessionId(String authToken) throws SessionServiceException, IOException, XmlPullParserException {
        SkdAnalyzeProcess.it("SessionService.getSessionId");
        try {
            return ((SoapObject) call("getSessionId", "authToken", authToken)).getProperty(0).toString();
        } catch (SoapFault e) {
            throw from(e);
        } finally {
            // Finishing under the same key in finally closes the timing even when the call throws.
            SkdAnalyzeProcess.it("SessionService.getSessionId").finish();
        }
    }

    protected SessionServiceException from(SoapFault ex) {
        SessionServiceException e = new SessionServiceException();
        e.setMessage(ex.getMessage());
        e.setError(faultCode(ex, SessionServiceErrors.class, SessionServiceErrors.SERVICE_FAILURE));
        return e;
    }
}
