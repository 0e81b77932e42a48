package com.talrero.parafaithhlibrary.framework;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the application settings in one SharedPreferences store. Every setting has a number
 * (for example 2 = SOAP server address, 191 = REST address, 33 = REST port); the number is the
 * key name in the store.
 */
public class PreferencesHandler
{
    private static final String PREFS_NAME = "HandheldPreferences";

    private SharedPreferences sharedPreferences;

    /**
     * A handler made without a context has no store; its methods must not be called.
     */
    public PreferencesHandler() {
    }

    public PreferencesHandler(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when the key was never stored or has been cleared. A value that cannot be read
     * throws.
     */
    public String getSharedPreferenceValue(int key) throws SavePreferencesException {
        try {
            return sharedPreferences.getString(String.valueOf(key), "");
        } catch (RuntimeException e) {
            throw new SavePreferencesException("Unable to read preference " + key + ": " + e.getMessage());
        }
    }

    /**
     * Writes with commit(), so the value is on disk before this returns; a failed write throws.
     */
    public void saveSharedPrefProperty(int key, String value) throws SavePreferencesException {
        boolean saved = sharedPreferences.edit().putString(String.valueOf(key), value).commit();
        if (!saved)
            throw new SavePreferencesException("Unable to save preference " + key);
    }

    public void clearSharedPreferenceValue(int key) throws SavePreferencesException {
        boolean cleared = sharedPreferences.edit().remove(String.valueOf(key)).commit();
        if (!cleared)
            throw new SavePreferencesException("Unable to clear preference " + key);
    }

    public static class SavePreferencesException extends Exception {
        public SavePreferencesException(String message) {
            super(message);
        }
    }
}
