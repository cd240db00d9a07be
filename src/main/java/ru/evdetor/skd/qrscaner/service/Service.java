/*
 * Base for SOAP 1.1 clients built on ksoap2. The static init loads service.properties from assets,
 * and prop reads keys from it, adding a "dev." prefix when App.DEV is set. Subclasses fill
 * NAMESPACE and URL, then use a call overload: prepare turns the arguments into the request body,
 * and the envelope overload posts it with a User-Agent header under the action NAMESPACE + '/' +
 * method. Each call resets the shared result and ex fields, reports any exception to Sentry and
 * rethrows it. faultCode maps a SoapFault's detail to an enum constant.
 */
package ru.evdetor.skd.qrscaner.service;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParserException;

import ru.evdetor.skd.qrscaner.App;
import ru.evdetor.skd.qrscaner.components.Log;
import ru.evdetor.skd.qrscaner.components.Sentry;

public class Service {
    private static final char SOAP_ACTION_PREFIX = '/';
    private static Properties config;
    /**
     * Must run before any prop call, because config is null until then; if loading fails, config
     * stays empty and every prop returns null.
     */
    public static void init(Context ctx) {
        config = new Properties();
        try (InputStream in = ctx.getAssets().open("service.properties")) {
            config.load(in);
        } catch (IOException e) { e.printStackTrace(); }
    }
    public static String prop(String name) {
        // Example: prop("WebService.Url") reads "dev.WebService.Url" when App.DEV is true,
        // otherwise "WebService.Url"; an absent key gives null.
        return config.getProperty((App.DEV ? "dev." : "") + name);
    }

    protected String NAMESPACE;
    protected String URL;

    /**
     * Raw response of the most recent call on this instance, set to null at the start of each
     * call.
     */
    public Object result;
    public Exception ex;

    /**
     * Reads par left to right as name/value pairs, or as a PropertyInfo optionally followed by its
     * Marshal; ("sessionId", id, "barCode", code) adds two properties.
     */
    protected SoapSerializationEnvelope prepare(String method, Object ...par) throws XmlPullParserException, IOException {
        SoapObject request = new SoapObject(this.NAMESPACE, method);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        if (par != null) {
            for (int i=0; i<par.length; ++i) {
                if (par[i] instanceof PropertyInfo) {
                    request.addProperty((PropertyInfo)par[i]);
                    // A PropertyInfo may be followed by the Marshal that serializes it
                    if (par[i+1] instanceof Marshal) {
                        ((Marshal)par[++i]).register(envelope);
                    }
                } else {
                    // The name must be a String and must have a value after it, because par[++i]
                    // reads the next slot.
                    request.addProperty((String)par[i], par[++i]);
                }
            }
        }

        envelope.bodyOut = request;

        return envelope;
    }

    protected Object call(final String method) throws IOException, XmlPullParserException {
        // The request carries no properties, since an empty par adds nothing.
        return call(method, prepare(method));
    }

    protected Object call(final String method, Object ...par) throws IOException, XmlPullParserException {
        return call(method, prepare(method, par));
    }

    /**
     * The fault's error code as a constant of that enum. A fault without that detail, or with a
     * code the enum lacks, gives the fallback, a general service failure.
     */
    protected static <E extends Enum<E>> E faultCode(SoapFault fault, Class<E> errors, E fallback) {
        try {
            // The error code is the text node nested three elements deep in the fault detail
            return Enum.valueOf(errors, (String) ((Element) ((Element) ((Element) fault.detail.getChild(0)).getChild(0)).getChild(0)).getChild(0));
        } catch (RuntimeException noCode) {
            // RuntimeException covers a null detail, a missing child, a non-Element or non-String
            // node, and a code unknown to the enum, since valueOf throws IllegalArgumentException.
            return fallback;
        }
    }

    protected Object call(final String method, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        HttpTransportSE androidHttpTransport = null;
        try {
            // Cleared first so that a failed call does not leave the previous call's response
            // visible.
            this.ex = null;
            this.result = null;

            List<HeaderProperty> headers = new ArrayList<>();
            headers.add(new HeaderProperty("User-Agent", App.HTTP_USER_AGENT));

            androidHttpTransport = new HttpTransportSE(this.URL);
            // With namespace "ns" and method "checkTicket", the SOAP action is "ns/checkTicket".
            androidHttpTransport.call(this.NAMESPACE + SOAP_ACTION_PREFIX + method, envelope, headers);

            Object result = envelope.getResponse();
            this.result = result;

            if (result instanceof SoapObject) {
                return result;

            } else if (result instanceof SoapPrimitive) {
                // A primitive answer is wrapped under a "return" property so callers get a
                // SoapObject either way, while this.result keeps the raw primitive.
                return new SoapObject().addProperty("return", ((SoapPrimitive)this.result).getValue());
            }

            Log.e("SOAP", "Incorrect SOAP object response type");
            // Any other response type is returned unchanged after logging.
            return this.result;
        } catch (Exception e) {
            Sentry.captureException(e);
            // Rethrown unchanged, so a SoapFault reaches the caller and subclasses can still catch
            // it.
            throw e;
        } finally {
            if (androidHttpTransport != null) {
                // Runs after success and after failure, so the transport is reset on every path.
                androidHttpTransport.reset();
            }
        }
    }
}
