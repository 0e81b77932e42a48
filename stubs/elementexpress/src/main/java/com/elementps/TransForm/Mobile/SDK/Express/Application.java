/*
 * Stand-in for the Element Express mobile SDK (com.elementps.TransForm.Mobile.SDK.Express), which
 * no package registry serves: the application that sends a request (see Express).
 */
package com.elementps.TransForm.Mobile.SDK.Express;

public class Application {
    final String applicationID;
    final String applicationName;
    final String applicationVersion;

    public Application(String applicationID, String applicationName, String applicationVersion) {
        this.applicationID = applicationID;
        this.applicationName = applicationName;
        this.applicationVersion = applicationVersion;
    }
}
