/*
 * Stores, reads and removes single string entries in an encrypted shared-preferences file named by
 * PREFS_NAME, keyed by the caller's key name. Each of the three static methods opens the file on
 * its own, using a master key obtained or created in the Android Keystore, so no handle is kept
 * between calls. Errors while opening are printed and swallowed. After such an error, saving and
 * clearing do nothing and reading returns an empty string.
 */
package com.talrero.parafaithhlibrary.framework;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class EncryptedPreferencesHandler
{
    public static final String PREFS_NAME = "SystemUsers";

    public static void savePreferences(String keyName, String keyValue, Activity context){
        SharedPreferences sharedPreferences = null;

        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            // Key names are encrypted with AES-256-SIV, which is deterministic, so the same key
            // name always maps to the same stored entry and lookups by name work. Values use
            // AES-256-GCM.
            sharedPreferences = EncryptedSharedPreferences.create(
                    PREFS_NAME,
                    masterKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (sharedPreferences == null) {
            return;
        }
        // apply() writes asynchronously, so the method returns before the value is on disk.
        sharedPreferences.edit().putString(keyName, keyValue).apply();
    }

    public static String getPreferences(String keyNme, Activity context){
        SharedPreferences sharedPreferences = null;

        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            sharedPreferences = EncryptedSharedPreferences.create(
                    PREFS_NAME,
                    masterKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (sharedPreferences == null) {
            return "";
        }
        // An empty string comes back both when the key is absent and when the file could not be
        // opened, so callers cannot tell these cases apart.
        return sharedPreferences.getString(keyNme, "");
    }

    public static void clearPreferences(String keyName, Activity context){
        SharedPreferences sharedPreferences = null;

        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            sharedPreferences = EncryptedSharedPreferences.create(
                    PREFS_NAME,
                    masterKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (sharedPreferences == null) {
            return;
        }
        // Unlike savePreferences, this uses commit(), which finishes the write before returning.
        sharedPreferences.edit().remove(keyName).commit();
    }
}
