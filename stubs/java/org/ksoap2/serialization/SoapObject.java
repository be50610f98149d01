package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Stand-in for ksoap2's SoapObject: an element with named properties, in order. A request's
 * SoapObject names the method; a reply's holds the child elements.
 */
public class SoapObject {
    private final String mNamespace;
    private final String mName;
    private final ArrayList<String> mNames = new ArrayList<String>();
    private final ArrayList<Object> mValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        mNamespace = namespace;
        mName = name;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public String getName() {
        return mName;
    }

    public SoapObject addProperty(String name, Object value) {
        mNames.add(name);
        mValues.add(value);
        return this;
    }

    public int getPropertyCount() {
        return mValues.size();
    }

    public Object getProperty(int index) {
        return mValues.get(index);
    }

    @SuppressWarnings("rawtypes")
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        info.name = mNames.get(index);
        Object value = mValues.get(index);
        info.type = value == null ? PropertyInfo.OBJECT_CLASS : value.getClass();
    }

    /**
     * Written as ksoap2 writes it: "name{key=value; }", so an empty reply reads "anyType{}".
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(mName).append('{');
        for (int i = 0; i < mValues.size(); i++) {
            result.append(mNames.get(i)).append('=').append(mValues.get(i)).append("; ");
        }
        return result.append('}').toString();
    }
}
