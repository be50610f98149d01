package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2's SoapPrimitive: an element's text when the reply gives it no known type.
 */
public class SoapPrimitive {
    private final String mValue;

    public SoapPrimitive(String namespace, String name, String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
