package org.ksoap2.serialization;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for ksoap2's SoapSerializationEnvelope. It writes bodyOut as a SOAP 1.1 request, each
 * property an element typed by its Java class (a List gives one element per entry), and reads a
 * reply: typed text becomes String, Long, Integer or Boolean, untyped text a SoapPrimitive, and
 * an untyped element with children, or none, a SoapObject of those children.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * @return the first element inside the reply's method element.
     * @throws SoapFault when the reply was a fault.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    /**
     * Returns the request as a string, whereas ksoap2's envelope writes into an XmlSerializer it
     * is given.
     */
    public String write() {
        SoapObject rpc = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder();
        xml.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:v=\"").append(ENV).append("\"><v:Header/><v:Body>");
        xml.append("<n0:").append(rpc.getName()).append(" xmlns:n0=\"").append(rpc.getNamespace()).append("\">");
        PropertyInfo info = new PropertyInfo();
        for (int i = 0; i < rpc.getPropertyCount(); i++) {
            rpc.getPropertyInfo(i, null, info);
            Object value = rpc.getProperty(i);
            // Each list entry becomes a sibling element under the property's name, whereas ksoap2
            // writes a Vector as one SOAP-encoded array of item elements.
            if (value instanceof List) {
                for (Object item : (List<?>) value) {
                    writeValue(xml, info.name, item);
                }
            } else {
                writeValue(xml, info.name, value);
            }
        }
        xml.append("</n0:").append(rpc.getName()).append("></v:Body></v:Envelope>");
        return xml.toString();
    }

    private static void writeValue(StringBuilder xml, String name, Object value) {
        if (value == null) {
            xml.append('<').append(name).append(" i:nil=\"true\"/>");
            return;
        }
        String type = value instanceof Long ? "long" : value instanceof Integer ? "int"
                : value instanceof Boolean ? "boolean" : "string";
        String text = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        xml.append('<').append(name).append(" i:type=\"d:").append(type).append("\">").append(text)
                .append("</").append(name).append('>');
    }

    /**
     * Takes the raw stream rather than a ready XmlPullParser as ksoap2's parse does, and it skips
     * the Header instead of keeping its elements.
     */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if ("Header".equals(parser.getName())) {
            skip(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        parser.nextTag();
        Object body = readElement(parser);
        if ("Fault".equals(parser.getName()) && body instanceof SoapObject) {
            SoapObject fault = (SoapObject) body;
            String code = null;
            String message = null;
            PropertyInfo info = new PropertyInfo();
            for (int i = 0; i < fault.getPropertyCount(); i++) {
                fault.getPropertyInfo(i, null, info);
                if ("faultcode".equals(info.name)) {
                    code = fault.getProperty(i).toString();
                } else if ("faultstring".equals(info.name)) {
                    message = fault.getProperty(i).toString();
                }
            }
            // Only faultcode and faultstring are kept, whereas ksoap2's SoapFault also reads
            // faultactor and detail.
            bodyIn = new SoapFault(code, message);
        } else {
            bodyIn = body;
        }
    }

    /**
     * Reads the element at the parser's start tag up to its end tag.
     */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String type = parser.getAttributeValue(XSI, "type");
        if ("true".equals(parser.getAttributeValue(XSI, "nil"))) {
            skip(parser);
            return null;
        }
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(parser.getNamespace(), "anyType");
                }
                String name = parser.getName();
                object.addProperty(name, readElement(parser));
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        if (object != null) {
            return object;
        }
        String value = text.toString();
        if (type == null) {
            return value.length() == 0 ? new SoapObject(parser.getNamespace(), "anyType") : new SoapPrimitive(parser.getNamespace(), parser.getName(), value);
        }
        type = type.substring(type.indexOf(':') + 1);
        if (type.equals("long")) {
            return Long.valueOf(value.trim());
        } else if (type.equals("int")) {
            return Integer.valueOf(value.trim());
        } else if (type.equals("boolean")) {
            return Boolean.valueOf(value.trim());
        }
        // Any other declared type gives the text as a String, whereas ksoap2 reads a type it has
        // no mapping for as a SoapPrimitive.
        return value;
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth != 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }
}
