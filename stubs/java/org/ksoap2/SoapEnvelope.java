package org.ksoap2;

/**
 * Stand-in for the ksoap2 library (not served by any registry here): a SOAP 1.1 envelope with
 * only the members this app calls.
 */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public final int version;
    /** The request's body element. */
    public Object bodyOut;
    /** The reply's body element, or the SoapFault it carried. */
    public Object bodyIn;
    public String encodingStyle;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
