/*
 * Static application name and version, one shared copy per process.
 */
package com.talrero.parafaithhlibrary.ApplicationDetails;

public class ApplicationDetails {
    public static String applicationName;
    public static String version;
}
