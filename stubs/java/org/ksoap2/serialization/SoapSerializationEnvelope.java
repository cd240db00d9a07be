/*
 * Stand-in for the ksoap2-android SOAP client: writes a SOAP 1.1 request envelope from bodyOut and
 * reads the reply into bodyIn (a SoapObject of SoapObjects and SoapPrimitives, or a SoapFault).
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public String xsd = XSD;
    private final Map<Class, Marshal> marshals = new HashMap<>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * Here the marshal only writes values and is looked up by the value's class; the namespace and
     * name are ignored, and parsing never builds mapped classes, unlike ksoap2.
     */
    public void addMapping(String namespace, String name, Class clazz, Marshal marshal) {
        marshals.put(clazz, marshal);
    }

    /**
     * The reply body's only property, a Vector of them where there are several, or null where
     * there is none.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        if (body == null || body.getPropertyCount() == 0) {
            return null;
        }
        if (body.getPropertyCount() == 1) {
            return body.getProperty(0);
        }
        Vector<Object> all = new Vector<>();
        for (int i = 0; i < body.getPropertyCount(); i++) {
            all.add(body.getProperty(i));
        }
        return all;
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("v", ENV);
        writer.startTag(ENV, "Envelope").startTag(ENV, "Body");
        SoapObject body = (SoapObject) bodyOut;
        writer.setPrefix("n0", body.getNamespace());
        writer.startTag(body.getNamespace(), body.getName());
        writeProperties(writer, body);
        writer.endTag(body.getNamespace(), body.getName());
        writer.endTag(ENV, "Body").endTag(ENV, "Envelope");
        writer.endDocument();
    }

    private void writeProperties(XmlSerializer writer, SoapObject object) throws IOException {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            PropertyInfo info = object.getPropertyInfo(i);
            Object value = info.value;
            writer.startTag("", info.name);
            if (value instanceof SoapObject) {
                writeProperties(writer, (SoapObject) value);
            } else if (value != null && marshals.containsKey(value.getClass())) {
                marshals.get(value.getClass()).writeInstance(writer, value);
            } else if (value != null) {
                // Values go out as plain text with no xsi:type attribute, where ksoap2 by default
                // writes one.
                writer.text(value.toString());
            }
            writer.endTag("", info.name);
        }
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if ("Header".equals(parser.getName())) {
            // The header is skipped, while ksoap2 keeps its elements in headerIn.
            skip(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.END_TAG) {
            bodyIn = null;
        } else if ("Fault".equals(parser.getName()) && ENV.equals(parser.getNamespace())) {
            bodyIn = parseFault(parser);
        } else {
            Object body = parseElement(parser);
            bodyIn = body instanceof SoapObject ? body : new SoapObject("", ((SoapPrimitive) body).getName());
        }
    }

    private SoapFault parseFault(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = null;
        Element detail = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            switch (parser.getName()) {
                case "faultstring": text = parser.nextText(); break;
                case "detail":
                    detail = new Element();
                    detail.parse(parser);
                    break;
                // faultcode and faultactor are dropped here, while ksoap2's SoapFault keeps both.
                default: skip(parser);
            }
        }
        return new SoapFault(text, detail);
    }

    /** Reads the element at the parser's start tag: child elements as properties, or its text. */
    private Object parseElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                object.addProperty(name, parseElement(parser));
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return object.getPropertyCount() > 0 ? object : new SoapPrimitive(object.getName(), text.toString());
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
        }
    }
}
