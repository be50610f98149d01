package org.ksoap2.transport;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for ksoap2's Transport: sends an envelope to a URL and reads the reply into it.
 */
public abstract class Transport {
    /** Kept for the app's calls; this stand-in keeps no dumps. */
    public boolean debug;
    protected String url;
    protected String xmlVersionTag = "";

    public Transport(String url) {
        this.url = url;
    }

    public void setXmlVersionTag(String tag) {
        xmlVersionTag = tag;
    }

    public abstract void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException;
}
