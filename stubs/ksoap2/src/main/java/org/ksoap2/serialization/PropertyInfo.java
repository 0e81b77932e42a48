/*
 * Stand-in replacing the ksoap2 library (org.ksoap2), which no package registry serves: a small
 * re-implementation written from this project's callers.
 */
package org.ksoap2.serialization;

/**
 * Name, type and value of one property of a SoapObject or KvmSerializable.
 */
public class PropertyInfo {

    public static final Class STRING_CLASS = String.class;
    public static final Class INTEGER_CLASS = Integer.class;

    public String name;
    public Object type;
    private Object value;

    public PropertyInfo() {
    }

    public PropertyInfo(String name, Object value) {
        this.name = name;
        this.value = value;
        this.type = (value == null) ? null : value.getClass();
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
