/*
 * Collects the values for the system-user login and builds its JSON request body.
 * prepareJSONObject makes one new AES key and encrypts the login id, password and machine name
 * with it via AesUtils. The key itself, joined with the server's seconds since epoch, goes through
 * CryptoUtil.encrypt with the server public key, so the body carries what is needed to recover the
 * three fields. The plain fields hold the application name and version from ApplicationDetails,
 * the identifier and the site id. getBaseUrl builds the server root used by the login call.
 */
package com.talrero.parafaithhlibrary.authenticatesystemuser;

import android.app.Activity;
import android.util.Base64;

import com.talrero.parafaithhlibrary.ApplicationDetails.ApplicationDetails;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.waiver.CryptoUtils.AesUtils;
import com.talrero.parafaithhlibrary.waiver.CryptoUtils.CryptoUtil;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateSystemUserParams {
    /**
     * These fields are public, static and not final, so an assignment anywhere changes them for
     * every later read.
     */
    public static String contentType = "Content-Type";
    public static String applicationJSON = "application/json";
    public static String postMethodRequestProperty = "POST";
    public static String getMethodRequestProperty = "GET";
    public static String authorizationKey = "Authorization";
    private String applicationKey = "Application";
    private String application;
    private String versionKey = "Version";
    private String version;
    private String identifierKey = "Identifier";
    private String identifier;
    private String siteIdKey = "SiteId";
    private String siteId;
    private String publickKey;
    private String secondsSinceEpoch;
    private String encryptedLoginIdKey = "EncryptedLoginId";
    private String loginId;
    private String encryptedPasswordKey = "EncryptedPassword";
    private String password;
    private String encryptedMachineNameKey = "EncryptedMachineName";
    private String machineName;
    private String encryptedKeyMaterialKey = "EncryptedKeyMaterial";
    private String aesKey;

    private String authenticateSystemUsersAPI =  "Login/Secure/AuthenticateSystemUsers?";
    private Activity context;

    public AuthenticateSystemUserParams(String identifier, String siteId, String loginId, String password, String machineName, String publickKey, String secondsSinceEpoch, Activity context) {
        // The name and version are copied from ApplicationDetails when the object is made, so
        // later assignments there do not reach this instance.
        this.application = ApplicationDetails.applicationName;
        this.version = ApplicationDetails.version;
        this.identifier = identifier;
        this.siteId = siteId;
        this.loginId = loginId;
        this.password = password;
        this.machineName = machineName;
        this.publickKey = publickKey;
        this.secondsSinceEpoch = secondsSinceEpoch;
        this.context = context;
    }

    public String getAuthenticateSystemUsersAPI() {
        return authenticateSystemUsersAPI;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public String getApplication() {
        return application;
    }

    public String getVersionKey() {
        return versionKey;
    }

    public String getVersion() {
        return version;
    }

    public String getIdentifierKey() {
        return identifierKey;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getSiteIdKey() {
        return siteIdKey;
    }

    public String getSiteId() {
        return siteId;
    }

    /**
     * Only the marker text of the PEM header and footer is removed; line breaks between them stay.
     * A null key throws NullPointerException here.
     */
    public String getPublickKey() {
        return publickKey
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "");
    }

    public String getSecondsSinceEpoch() {
        return secondsSinceEpoch;
    }

    public String getEncryptedLoginIdKey() {
        return encryptedLoginIdKey;
    }

    /**
     * This key must be the same one given to getEncryptedKeyMaterial, since that is the only key
     * the body carries.
     */
    public String getEncryptedLoginId(SecretKey secretKey) {
        return AesUtils.aesEncrypt(loginId, secretKey);
    }

    public String getEncryptedPasswordKey() {
        return encryptedPasswordKey;
    }

    public String getEncryptedPassword(SecretKey secretKey) {
        return AesUtils.aesEncrypt(password, secretKey);
    }

    public String getEncryptedMachineNameKey() {
        return encryptedMachineNameKey;
    }

    public String getEncryptedMachineName(SecretKey secretKey) {
        return AesUtils.aesEncrypt(machineName, secretKey);
    }

    public String getEncryptedKeyMaterialKey() {
        return encryptedKeyMaterialKey;
    }

    public String getEncryptedKeyMaterial(SecretKey secretKey) throws NoSuchPaddingException, NoSuchAlgorithmException,
            IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidKeySpecException {
        // Base64.DEFAULT wraps long output and ends with a line break. For a 32-byte key the
        // plaintext is therefore the 44 Base64 characters, a newline, '|', then the seconds, and
        // changing the flag changes what the server receives.
        String encodedKey = Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT);
        return CryptoUtil.encrypt(encodedKey + "|" + secondsSinceEpoch,
                this.getPublickKey(), context);
    }

    public JSONObject prepareJSONObject() throws JSONException, NoSuchPaddingException, NoSuchAlgorithmException,
            IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidKeySpecException {
        JSONObject jsonObject = new JSONObject();
        // A new key on each call, so two bodies built for the same credentials carry different
        // ciphertext.
        SecretKey secretKey = AesUtils.generateKey(256);
        // JSONObject.put replaces an existing key, so each field name appears once in the body.
        jsonObject.put(this.getApplicationKey(), this.getApplication());
        jsonObject.put(this.getVersionKey(), this.getVersion());
        jsonObject.put(this.getIdentifierKey(), this.getIdentifier());
        jsonObject.put(this.getSiteIdKey(), this.getSiteId());
        jsonObject.put(this.getEncryptedLoginIdKey(), this.getEncryptedLoginId(secretKey));
        jsonObject.put(this.getEncryptedPasswordKey(), this.getEncryptedPassword(secretKey));
        jsonObject.put(this.getEncryptedMachineNameKey(), this.getEncryptedMachineName(secretKey));
        jsonObject.put(this.getEncryptedKeyMaterialKey(), this.getEncryptedKeyMaterial(secretKey));
        return jsonObject;
    }

    public static String getBaseUrl(PreferencesHandler preferencesHandler, boolean isSSLCallRequired) throws Exception {
        String ipAddress, portNumber;
        try {
            // 191 holds the server address, 33 the port
            ipAddress = preferencesHandler.getSharedPreferenceValue(191);
            portNumber = preferencesHandler.getSharedPreferenceValue(33);

            // The port is added only when it is present and non-empty. A stored address "server"
            // with port "8443" gives server:8443 between the scheme and /api/; with an empty port
            // it gives just server.
            if ((portNumber != null) && (portNumber.compareTo("") != 0))
                ipAddress += ":" + portNumber;
        } catch (Exception e) {
            throw e;
        }
        // The flag picks only the scheme. The path always ends in /api/, so endpoint paths are
        // appended without a leading slash.
        return ((isSSLCallRequired) ? "https://" : "http://") + ipAddress + "/api/";
    }
}
