/*
 * Obtains an authentication token from a SOAP service whose namespace and URL come from
 * configuration properties. The static Token entry builds a fresh instance, fills every request
 * argument from configuration, App fields and a fixed application version string, then calls
 * getAuthToken. That method sends the getAuthToken operation through the inherited call and
 * prepare helpers, times the request with SkdAnalyzeProcess, and returns the first property of the
 * response as text. A SoapFault becomes an ExternalAuthException carrying the fault message and an
 * ExternalAuthErrors value; I/O and XML parser errors pass through unchanged.
 */
package ru.evdetor.skd.qrscaner.service.common;

import java.io.IOException;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

import ru.evdetor.skd.qrscaner.App;
import ru.evdetor.skd.qrscaner.service.Service;
import ru.evdetor.skd.qrscaner.service.common.components.complex.ExternalAuthException;
import ru.evdetor.skd.qrscaner.service.common.components.emuns.ExternalAuthErrors;
import ru.evdetor.skd.qrscaner.service.common.components.emuns.PasswordFormat;
import ru.evdetor.skd.qrscaner.service.common.components.emuns.PasswordFormatMarshal;
import ru.evdetor.skd.qrscaner.utils.statistic.SkdAnalyzeProcess;

public class Authentificator extends Service {

    private Authentificator() {
        super();
        // The endpoint is read per instance, so each new instance picks up the current
        // WebService.Auth properties.
        NAMESPACE = prop("WebService.Auth.Namespace");
        URL = prop("WebService.Auth.Url");
    }

    public static String Token() throws ExternalAuthException, IOException, XmlPullParserException {
        return (new Authentificator()).getAuthToken(prop("WebService.Auth.System"), prop("WebService.Auth.User"), prop("WebService.Auth.Pass"), PasswordFormat.SHA256, App.DEVICE, App.TOKEN, prop("WebService.Auth.App"), "1.1.24");
    }

    private String getAuthToken(String system, String user, String userPassword, PasswordFormat userPasswordFormat, String device, String deviceUniqueToken, String application, String applicationVersion) throws ExternalAuthException, IOException, XmlPullParserException {
        SkdAnalyzeProcess.it("Authentificator.getAuthToken");
        try {
            // userPasswordFormat goes as a typed PropertyInfo paired with a PasswordFormatMarshal
            // on the same namespace so the enum can be serialized; the other arguments are plain
            // name/value pairs.
            PropertyInfo pi = new PropertyInfo();
            pi.setName("userPasswordFormat");
            pi.setType(PasswordFormat.class);
            pi.setValue(userPasswordFormat);
            return ((SoapObject) call("getAuthToken", prepare("getAuthToken", "system", system, "user", user, "userPassword", userPassword, pi, new PasswordFormatMarshal(NAMESPACE),
                    "device", device, "deviceUniqueToken", deviceUniqueToken, "application", application, "applicationVersion", applicationVersion))).getProperty(0).toString();
        } catch (SoapFault e) {
            throw from(e);
        } finally {
            // Finishing under the same key as the start closes the timing, and finally runs it on
            // success and on every exception.
            SkdAnalyzeProcess.it("Authentificator.getAuthToken").finish();
        }
    }

    protected ExternalAuthException from(SoapFault ex) {
        ExternalAuthException e = new ExternalAuthException();
        e.setMessage(ex.getMessage());
        e.setError(faultCode(ex, ExternalAuthErrors.class, ExternalAuthErrors.SERVICE_FAILURE));
        return e;
    }
}
