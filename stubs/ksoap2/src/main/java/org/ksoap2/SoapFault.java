/*
 * Stand-in replacing the ksoap2 library (org.ksoap2), which no package registry serves: a small
 * re-implementation written from this project's callers.
 */
package org.ksoap2;

import java.io.IOException;

/**
 * A soap:Fault read from a reply. The message is the fault's faultstring.
 */
public class SoapFault extends IOException {

    public String faultstring;

    public SoapFault(String faultstring) {
        super(faultstring);
        this.faultstring = faultstring;
    }
}
