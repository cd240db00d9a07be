/*
 * Lets ksoap2 serialize PasswordFormat as plain element text, PLAIN or SHA256, and parse it back
 * by constant name. The namespace given to the constructor is used only in register, which binds
 * the type name "passwordFormat" in that namespace to this marshal.
 */
package ru.evdetor.skd.qrscaner.service.common.components.emuns;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PasswordFormatMarshal implements Marshal {
    /**
     * Namespace under which register maps the type; it is set once in the constructor.
     */
    private String namespace;

    @SuppressWarnings("SameParameterValue")
    public PasswordFormatMarshal(String namespace) {
        this.namespace = namespace;
    }

    @Override
    public Object readInstance(XmlPullParser xmlPullParser, String string, String attrName, PropertyInfo propertyInfo) throws IOException, XmlPullParserException {
        // The text must match a constant exactly, so "sha256" or an empty element makes valueOf
        // throw IllegalArgumentException.
        return PasswordFormat.valueOf(xmlPullParser.nextText());
    }

    @Override
    public void register(SoapSerializationEnvelope envelope) {
        envelope.addMapping(namespace, "passwordFormat", PasswordFormat.class, this);
    }

    @Override
    public void writeInstance(XmlSerializer xmlSerializer, Object enumValue) throws IOException {
        xmlSerializer.text(((PasswordFormat) enumValue).name());
    }
}
