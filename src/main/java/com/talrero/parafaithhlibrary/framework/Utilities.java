package com.talrero.parafaithhlibrary.framework;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;
import java.util.Date;
import java.util.Locale;

/**
 * Small static helpers shared by the screens and the library.
 */
public class Utilities
{
    /**
     * Locale whose resources hold the customer-specific texts used when the CEC setting
     * (preference 65) is on; any text not given there falls back to the default resources.
     */
    private static final Locale CEC_LOCALE = new Locale("en", "CE");

    /**
     * True when the device has an active network connection.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Whole minutes from startTime to endTime, cut toward zero; negative when endTime is earlier.
     */
    public static long getTimeDiffInMinutes(Date startTime, Date endTime) {
        return (endTime.getTime() - startTime.getTime()) / (60 * 1000);
    }

    /**
     * Switches the resources of the given context to the CEC texts (isCec true) or back to the
     * device language.
     */
    public static void setAppLocale(Context context, boolean isCec) {
        Locale locale = isCec ? CEC_LOCALE : Resources.getSystem().getConfiguration().locale;
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Pins the app's task (Android lock task mode), so the user cannot leave the app.
     */
    public static void enterKioskMode(Activity activity) {
        activity.startLockTask();
    }

    /**
     * Leaves lock task mode started by enterKioskMode.
     */
    public static void exitKioskMode(Activity activity) {
        activity.stopLockTask();
    }

    /**
     * Detects a rooted device from its build signature and the usual places of the su binary.
     */
    public static class DeviceRootChecker {
        private static final String[] SU_PATHS = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
        };

        public static boolean isDeviceRooted() {
            return isBuiltWithTestKeys() || hasSuBinary();
        }

        private static boolean isBuiltWithTestKeys() {
            String buildTags = Build.TAGS;
            return buildTags != null && buildTags.contains("test-keys");
        }

        private static boolean hasSuBinary() {
            for (String path : SU_PATHS) {
                if (new File(path).exists())
                    return true;
            }
            return false;
        }
    }
}
