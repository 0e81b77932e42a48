/*
 * Stand-in replacing the ksoap2 library (org.ksoap2), which no package registry serves: a small
 * re-implementation written from this project's callers.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A SOAP element with child elements: a request being built, or an element read from a reply.
 * Properties keep their names and their order. A reply element with children becomes a
 * SoapObject, one with only text a SoapPrimitive, and an empty one a SoapObject without
 * properties, which prints as "anyType{}".
 */
public class SoapObject implements KvmSerializable {

    private final String namespace;
    private final String name;
    private final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        properties.add(new PropertyInfo(name, value));
        return this;
    }

    @Override
    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    /**
     * The first property with this name. A name that is not there throws.
     */
    public Object getProperty(String name) {
        return findProperty(name).getValue();
    }

    public String getPropertyAsString(int index) {
        return getProperty(index).toString();
    }

    public String getPropertyAsString(String name) {
        return getProperty(name).toString();
    }

    /**
     * The property when it holds text; "" when it is a SoapObject (empty or with children).
     */
    public Object getPrimitiveProperty(String name) {
        Object value = getProperty(name);
        return (value instanceof SoapObject) ? "" : value;
    }

    /**
     * The property's text when it holds text; "" otherwise.
     */
    public String getPrimitivePropertyAsString(String name) {
        Object value = getProperty(name);
        return (value instanceof SoapPrimitive) ? value.toString() : "";
    }

    @Override
    public int getPropertyCount() {
        return properties.size();
    }

    @Override
    public void setProperty(int index, Object value) {
        properties.get(index).setValue(value);
    }

    @Override
    public void getPropertyInfo(int index, Hashtable hashtable, PropertyInfo info) {
        PropertyInfo property = properties.get(index);
        info.name = property.name;
        info.type = property.type;
        info.setValue(property.getValue());
    }

    private PropertyInfo findProperty(String name) {
        for (PropertyInfo property : properties) {
            if (name.equals(property.name))
                return property;
        }
        throw new RuntimeException("illegal property: " + name);
    }

    /**
     * "name{prop=value; prop2=value2; }"
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (PropertyInfo property : properties) {
            text.append(property.name).append('=').append(property.getValue()).append("; ");
        }
        return text.append('}').toString();
    }
}
