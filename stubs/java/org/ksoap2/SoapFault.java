/* Stand-in for the ksoap2-android SOAP client: a SOAP 1.1 fault reply, its faultstring as the message and its detail element as a kdom node. */
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;

public class SoapFault extends IOException {
    public Element detail;

    public SoapFault(String faultstring, Element detail) {
        super(faultstring);
        this.detail = detail;
    }
}
