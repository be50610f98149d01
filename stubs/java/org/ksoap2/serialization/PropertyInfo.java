/*
 * Keeps only name and type; ksoap2's own PropertyInfo also carries a namespace and a value.
 */
package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2's PropertyInfo: a property's name and type.
 */
public class PropertyInfo {
    public static final Class<?> OBJECT_CLASS = Object.class;
    public static final Class<?> STRING_CLASS = String.class;
    public static final Class<?> INTEGER_CLASS = Integer.class;
    public static final Class<?> LONG_CLASS = Long.class;
    public static final Class<?> BOOLEAN_CLASS = Boolean.class;

    public String name;
    public Object type = OBJECT_CLASS;
}
