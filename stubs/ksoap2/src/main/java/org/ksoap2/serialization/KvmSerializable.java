/*
 * Stand-in replacing the ksoap2 library (org.ksoap2), which no package registry serves: a small
 * re-implementation written from this project's callers.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

/**
 * An object sent as a complex SOAP parameter: property i is written as a child element named by
 * the name getPropertyInfo gives for i, holding getProperty(i).
 */
public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
