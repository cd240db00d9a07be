/*
 * Maps SessionServiceErrors to and from the text of a SOAP element for ksoap2. readInstance turns
 * the text into a constant by name, and writeInstance writes the constant's name back. register
 * binds the enum to this marshal under the envelope's XSD namespace.
 */
package ru.evdetor.skd.qrscaner.service.common.components.emuns;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SessionServiceErrorsMarshal implements Marshal {

    @Override
    public Object readInstance(XmlPullParser xmlPullParser, String string, String attrName, PropertyInfo propertyInfo) throws IOException, XmlPullParserException {
        // Text that is not an exact constant name makes valueOf throw IllegalArgumentException.
        return SessionServiceErrors.valueOf(xmlPullParser.nextText());
    }

    @Override
    public void register(SoapSerializationEnvelope envelope) {
        envelope.addMapping(envelope.xsd, "DrivingLicenseTypeEnum", SessionServiceErrors.class, this);
    }

    @Override
    public void writeInstance(XmlSerializer xmlSerializer, Object enumValue) throws IOException {
        xmlSerializer.text(((SessionServiceErrors) enumValue).name());
    }
}
