package org.ksoap2;

import java.io.IOException;

/**
 * Stand-in for ksoap2's SoapFault: a SOAP 1.1 Fault element read from a reply.
 */
public class SoapFault extends IOException {
    private static final long serialVersionUID = 1L;

    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
