package com.talrero.parafaithhlibrary.framework;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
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
     * The first length bytes as upper-case hex, two characters each (a card's tag id
     * 04 A1 2B ... gives "04A12B...").
     */
    public static String byte2HexStringFixedLength(byte[] bytes, int length, Context context) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length; i++)
            hex.append(String.format(Locale.ROOT, "%02X", bytes[i] & 0xFF));
        return hex.toString();
    }

    /**
     * True when email has the form of an email address (name@domain).
     */
    public static boolean checkEmail(String email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True when text is made of letters only (spaces between words allowed), e.g. "Mary Ann".
     */
    public static boolean checkAlphabets(String text) {
        return text.matches("[\\p{L} ]+");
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
     * Hides the status and navigation bars; they come back for a while on a swipe from the edge.
     */
    public static void enterFullScreenMode(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Reads the stream to its end as UTF-8 text, and closes it.
     */
    public static String readAll(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1)
                bytes.write(buffer, 0, read);
            return bytes.toString("UTF-8");
        }
    }

    /**
     * Leaves lock task mode started by enterKioskMode.
     */
    public static void exitKioskMode(Activity activity) {
        activity.stopLockTask();
    }

    /** Date format of the server database, used for every date sent to or read from the server. */
    private static final String DB_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * The date in the server database format, e.g. "2024-01-15T10:30:00".
     */
    public static String convertToDBDateFormat(Date date) {
        return new java.text.SimpleDateFormat(DB_DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Reads a date in the server database format.
     */
    public static Date convertFromDBDateFormat(String date) throws java.text.ParseException {
        return new java.text.SimpleDateFormat(DB_DATE_FORMAT, Locale.US).parse(date);
    }

    /**
     * Each word with its first letter in capitals and the rest in small letters, e.g. "LAST NAME"
     * becomes "Last Name".
     */
    public static String capitalizeString(String text) {
        StringBuilder capitalized = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            capitalized.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
            wordStart = Character.isWhitespace(c);
        }
        return capitalized.toString();
    }

    /**
     * Hides the soft keyboard from the activity's focused view.
     */
    public static void hideKeyboard(Activity activity) {
        android.view.View focused = activity.getCurrentFocus();
        android.view.inputmethod.InputMethodManager inputMethodManager =
                (android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focused != null && inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    /**
     * Background colour of a table row in the screen type's theme: dark grey for "Black", light
     * grey otherwise.
     */
    public static int getTableRowBackgroundColor(DeviceEnvironment deviceEnvironment, Context context) {
        return deviceEnvironment.getScreenType() == 0 ? android.graphics.Color.DKGRAY : android.graphics.Color.LTGRAY;
    }

    /**
     * Text colour that goes with getTableRowBackgroundColor: white for "Black", black otherwise.
     */
    public static int getTableRowBackgroundTextColor(DeviceEnvironment deviceEnvironment) {
        return deviceEnvironment.getScreenType() == 0 ? android.graphics.Color.WHITE : android.graphics.Color.BLACK;
    }

    /**
     * Pixels to density-independent pixels, cut toward zero.
     */
    public static int convertPixelToDp(int pixels, float density) {
        return (int) (pixels / density);
    }

    /**
     * percentage per cent of value, e.g. 25 % of 800 is 200.
     */
    public static Double getPercentageValue(Double value, Double percentage) {
        return value * percentage / 100;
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
