package com.talrero.parafaithhlibrary.waiver;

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

/**
 * Builds the login request body. The login ID, password and machine name are AES-encrypted with a
 * key made for each request. That key, joined with secondsSinceEpoch, is then encrypted with
 * publickKey as the key material.
 */
public class AuthenticateUserParams {

    /**
     * BusinessDateTime reuses these header names and method strings, so a change here affects both
     * requests.
     */
    public static String contentType = "Content-Type";
    public static String applicationJSON = "application/json";
    public static String postMethodRequestProperty = "POST";
    public static String getMethodRequestProperty = "GET";
    public static String authorizationKey = "Authorization";

    private String applicationKey = "Application";
    private String versionKey = "Version";
    private String identifierKey = "Identifier";
    private String siteIdKey = "SiteId";
    private String encryptedLoginIdKey = "EncryptedLoginId";
    private String encryptedPasswordKey = "EncryptedPassword";
    private String encryptedMachineNameKey = "EncryptedMachineName";
    private String encryptedKeyMaterialKey = "EncryptedKeyMaterial";

    private String application = ApplicationDetails.applicationName;
    private String version = ApplicationDetails.version;
    private String identifier;
    private String siteId;
    private String loginId;
    private String password;
    private String publickKey;
    private String secondsSinceEpoch;
    private String aesKey;
    private String machineName;
    private String authenticateUsersAPI = "Login/Secure/AuthenticateUsers?";
    private Activity context;

    public AuthenticateUserParams(String _identifier, String _siteId, String _loginId, String _password, String _machineName, String _publickKey, String _secondsSinceEpoch, Activity _context) {
        identifier = _identifier;
        siteId = _siteId;
        loginId = _loginId;
        password = _password;
        machineName = _machineName;
        publickKey = _publickKey;
        secondsSinceEpoch = _secondsSinceEpoch;
        context = _context;
    }


    public String getAuthenticateUsersAPI() {
        return authenticateUsersAPI;
    }

    /**
     * Gets the key representing the "Application" field.
     *
     * @return The key for the "Application" field as a String.
     */

    public String getApplicationKey() {
        return applicationKey;
    }

    /**
     * Gets the value of the "Application" field.
     *
     * @return The value of the "Application" field as a String.
     */
    public String getApplication() {
        return application;
    }

    /**
     * Gets the key representing the "Version" field.
     *
     * @return The key for the "Version" field as a String.
     */
    public String getVersionKey() {
        return versionKey;
    }

    /**
     * Gets the value of the "Version" field.
     *
     * @return The value of the "Version" field as a String.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Gets the key representing the "Identifier" field.
     *
     * @return The key for the "Identifier" field as a String.
     */
    public String getIdentifierKey() {
        return identifierKey;
    }

    /**
     * Gets the value of the "Identifier" field.
     *
     * @return The value of the "Identifier" field as a String.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Gets the key representing the "SiteId" field.
     *
     * @return The key for the "SiteId" field as a String.
     */
    public String getSiteIdKey() {
        return siteIdKey;
    }

    /**
     * Gets the value of the "SiteId" field.
     *
     * @return The value of the "SiteId" field as a String.
     */
    public String getSiteId() {
        return siteId;
    }

    /**
     * Retrieves the login identifier associated with the user.
     *
     * @return The loginId as a string.
     */
    public String getLoginId() {
        return loginId;
    }

    /**
     * Retrieves the password associated with the user.
     *
     * @return The password as a string.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Retrieves the public key without its PEM header and footer.
     *
     * @return The public key as a string.
     */
    public String getPublickKey() {
        // Only the header and footer text is removed; line breaks and surrounding whitespace stay
        // in the result. A null publickKey throws NullPointerException here.
        String pemPublicKey = publickKey.replace("-----BEGIN PUBLIC KEY-----", "");
        pemPublicKey = pemPublicKey.replace("-----END PUBLIC KEY-----", "");

        return pemPublicKey;
    }

    /**
     * Retrieves the secondsSinceEpoch value.
     *
     * @return The secondsSinceEpoch value as a string.
     */
    public String getSecondsSinceEpoch() {
        return secondsSinceEpoch;
    }


    /**
     * Retrieves the key for the encrypted login ID.
     *
     * @return The encrypted login ID key as a string.
     */
    public String getEncryptedLoginIdKey() {
        return encryptedLoginIdKey;
    }

    /**
     * Retrieves the encrypted version of the login ID using the provided AES key.
     *
     * @return The encrypted login ID as a string.
     */
    public String getEncryptedLoginId(SecretKey aesKey) {
        String encryptedLoginId = AesUtils.aesEncrypt(loginId, aesKey);
        return encryptedLoginId;
    }

    /**
     * Retrieves the key for the encrypted password.
     *
     * @return The encrypted password key as a string.
     */
    public String getEncryptedPasswordKey() {
        return encryptedPasswordKey;
    }

    /**
     * Retrieves the encrypted version of the password using the provided AES key.
     *
     * @return The encrypted password as a string.
     */
    public String getEncryptedPassword(SecretKey aesKey) {
        String encryptedPassword = AesUtils.aesEncrypt(password, aesKey);
        return encryptedPassword;
    }

    public String getEncryptedMachineNameKey() {
        return encryptedMachineNameKey;
    }

    public String getEncryptedMachineName(SecretKey aesKey) {
        String encryptedMachineName = AesUtils.aesEncrypt(machineName, aesKey);
        return encryptedMachineName;
    }

    /**
     * Retrieves the key for the encrypted key material.
     *
     * @return The encrypted key material key as a string.
     */
    public String getEncryptedKeyMaterialKey() {
        return encryptedKeyMaterialKey;
    }


    /**
     * Retrieves the encrypted key material using the provided AES key and the public key.
     *
     * @return The encrypted key material as a string.
     * @throws NoSuchPaddingException     If a padding scheme is not available.
     * @throws NoSuchAlgorithmException   If the encryption algorithm is not available.
     * @throws IllegalBlockSizeException   If the encrypted data has an illegal block size.
     * @throws BadPaddingException        If the padding of the encrypted data is incorrect.
     * @throws InvalidKeyException        If the provided key is invalid.
     * @throws InvalidKeySpecException    If the provided key specification is invalid.
     */

    public String getEncryptedKeyMaterial(SecretKey aesKey) throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidKeySpecException {
        // Base64.DEFAULT wraps lines and ends with a newline. A 32-byte (256-bit) key gives 44
        // characters plus "\n", and that newline comes before the "|".
        String aes = Base64.encodeToString(aesKey.getEncoded(), Base64.DEFAULT);

        // The format is the key text, then "|", then secondsSinceEpoch exactly as it was passed
        // in.
        String keyMaterial = aes + "|" + secondsSinceEpoch;
        // getPublickKey strips the PEM header and footer before CryptoUtil receives the key.
        String encryptedKeyMaterial = CryptoUtil.encrypt(keyMaterial, getPublickKey(), context);

        return encryptedKeyMaterial;
    }


    /**
     * Prepares a JSON object containing authentication information.
     *
     * @return A JSONObject containing key-value pairs for authentication data.
     * @throws JSONException             If there is a JSON parsing error.
     * @throws NoSuchPaddingException    If a padding scheme is not available.
     * @throws NoSuchAlgorithmException  If the encryption algorithm is not available.
     * @throws IllegalBlockSizeException  If the encrypted data has an illegal block size.
     * @throws BadPaddingException       If the padding of the encrypted data is incorrect.
     * @throws InvalidKeyException       If the provided key is invalid.
     * @throws InvalidKeySpecException   If the provided key specification is invalid.
     */

    public JSONObject prepareJSONObject() throws JSONException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidKeySpecException {
        JSONObject jsonObject = new JSONObject();
        // Each call makes a new 256-bit key, so repeated calls give different ciphertexts. All
        // four encrypted fields below must use this same key, because the key material carries
        // only this one.
        SecretKey aesKey = AesUtils.generateKey(256);


        // These four fields are sent in plain text. Only the login ID, password and machine name
        // are encrypted.
        jsonObject.put(getApplicationKey(), getApplication());
        jsonObject.put(getVersionKey(), getVersion());
        jsonObject.put(getIdentifierKey(), getIdentifier());
        jsonObject.put(getSiteIdKey(), getSiteId());

        // Login ID, password and machine name must not be null here, since each is passed straight
        // to AesUtils.aesEncrypt.
        jsonObject.put(getEncryptedLoginIdKey(), getEncryptedLoginId(aesKey));
        jsonObject.put(getEncryptedPasswordKey(), getEncryptedPassword(aesKey));
        jsonObject.put(getEncryptedMachineNameKey(), getEncryptedMachineName(aesKey));
        jsonObject.put(getEncryptedKeyMaterialKey(), getEncryptedKeyMaterial(aesKey));

        return jsonObject;

    }


    /**
     * Constructs the base URL for communication with the server based on preferences and SSL settings.
     *
     * @param preferencesHandler   The PreferencesHandler used to retrieve server address and port settings.
     * @param isSSLCallRequired    A boolean indicating whether SSL (Secure Sockets Layer) is required.
     * @return The constructed base URL as a string.
     * @throws Exception If there is an issue retrieving or combining the server address and port settings.
     */
    public static String getBaseUrl(PreferencesHandler preferencesHandler, boolean isSSLCallRequired) throws Exception {
        String baseUrl = "";
        try {

            String serverAddress = preferencesHandler.getSharedPreferenceValue(191);
            String serverPort = preferencesHandler.getSharedPreferenceValue(33);
            if (serverPort != null && serverPort.compareTo("") != 0) {
                serverAddress = serverAddress + ":" + serverPort;
            }

            baseUrl = isSSLCallRequired ? "https://" + serverAddress + "/api/" : "http://" + serverAddress + "/api/";

        } catch (Exception e) {
            throw e;
        }

        return baseUrl;
    }

}
