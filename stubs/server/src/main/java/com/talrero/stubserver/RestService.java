/*
 * Part of the stand-in POS server (see StubServer): its REST API under /api/. Replies are JSON
 * objects whose "data" holds the result, or the error message with an error status.
 *
 * Secure logins carry the login id, password and machine name AES-encrypted (AES/CBC/PKCS5Padding,
 * Base64 of IV + cipher text) with a key of the client's; that key travels in
 * EncryptedKeyMaterial as RSA/ECB/PKCS1Padding(Base64(key) + "|" + secondsSinceEpoch) under the
 * server's public key.
 */
package com.talrero.stubserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class RestService {

    /** How far the client's secondsSinceEpoch may be from the server's clock. */
    private static final long MAX_CLOCK_SKEW_SECONDS = 300;

    private final State state;
    private final KeyPair keyPair;
    private final SecureRandom random = new SecureRandom();

    public RestService(State state) throws GeneralSecurityException {
        this.state = state;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    /** Returns {HTTP status, JSON} or {HTTP status, JSON, reply headers}. path is after "/api/", query without "?". */
    public Object[] handle(String httpMethod, String path, String query, String authorization, String body) {
        Map<String, String> q = parseQuery(query);
        try {
            synchronized (state) {
                if (httpMethod.equals("GET") && path.equals("Login/PublicKey")) {
                    if (!state.isKnownSite(q.get("siteId")))
                        return reply(400, "Site " + q.get("siteId") + " not found");
                    if (!"PEM".equalsIgnoreCase(q.get("format")))
                        return reply(400, "Unsupported key format " + q.get("format"));
                    return reply(200, publicKeyPem());
                }
                if (httpMethod.equals("GET") && path.equals("Login/SecondsSinceEpoch"))
                    return reply(200, System.currentTimeMillis() / 1000);
                if (httpMethod.equals("POST") && path.equals("Login/Secure/AuthenticateSystemUsers"))
                    return authenticate(body, true);
                if (httpMethod.equals("POST") && path.equals("Login/Secure/AuthenticateUsers")) {
                    if (authorization == null || !state.tokens.containsKey(authorization))
                        return reply(401, "Unauthorized");
                    return authenticate(body, false);
                }
                if (httpMethod.equals("POST") && path.equals("Logout/AuthenticateUsers")) {
                    if (authorization == null || state.tokens.remove(authorization) == null)
                        return reply(401, "Unauthorized");
                    return reply(200, true);
                }
                Object[] posData = PosDataCalls.rest(state, httpMethod, path, q, authorization);
                if (posData != null)
                    return posData;
                Object[] payments = PaymentCalls.rest(state, httpMethod, path, q, authorization);
                if (payments != null)
                    return payments;
                Object[] cards = CardCalls.rest(state, httpMethod, path, q, authorization);
                if (cards != null)
                    return cards;
                Object[] surveys = SurveyCalls.rest(state, httpMethod, path, q, authorization, body);
                if (surveys != null)
                    return surveys;
                Object[] attractions = FnbCalls.rest(state, httpMethod, path, q, authorization, body);
                if (attractions != null)
                    return attractions;
                Object[] transactions = TransactionCalls.rest(state, httpMethod, path, q, authorization, body);
                if (transactions != null)
                    return transactions;
            }
            return reply(404, "No API " + httpMethod + " " + path);
        } catch (Exception e) {
            return reply(500, "Error: " + e);
        }
    }

    /** Decrypts the credentials; checks the system users or the users. */
    private boolean loggedInOn(String machineName, State.User user) {
        for (State.PosMachine machine : state.posMachines)
            if (machine.name.equals(machineName) && machine.loggedInLoginId.equalsIgnoreCase(user.loginId))
                return true;
        return false;
    }

    private Object[] authenticate(String body, boolean systemUser) {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        if (!state.isKnownSite(string(request, "SiteId")))
            return reply(400, "Site " + string(request, "SiteId") + " not found");
        String keyMaterial;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            keyMaterial = new String(rsa.doFinal(Base64.getMimeDecoder().decode(string(request, "EncryptedKeyMaterial"))), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return reply(400, "Invalid key material");
        }
        int bar = keyMaterial.lastIndexOf('|');
        long seconds;
        String loginId;
        String password;
        String machineName;
        try {
            seconds = Long.parseLong(keyMaterial.substring(bar + 1).trim());
            byte[] aesKey = Base64.getMimeDecoder().decode(keyMaterial.substring(0, bar).trim());
            loginId = aesDecrypt(string(request, "EncryptedLoginId"), aesKey);
            password = aesDecrypt(string(request, "EncryptedPassword"), aesKey);
            machineName = aesDecrypt(string(request, "EncryptedMachineName"), aesKey);
        } catch (GeneralSecurityException | RuntimeException e) {
            return reply(400, "Invalid key material or credentials");
        }
        if (Math.abs(System.currentTimeMillis() / 1000 - seconds) > MAX_CLOCK_SKEW_SECONDS)
            return reply(400, "The login request has expired");

        Map<String, Object> data = new LinkedHashMap<>();
        if (systemUser) {
            State.SystemUser found = null;
            for (State.SystemUser user : state.systemUsers)
                if (user.loginId.equalsIgnoreCase(loginId) && user.password.equals(password))
                    found = user;
            if (found == null)
                return reply(400, "Invalid system user id or password");
            String token = newToken();
            state.tokens.put(token, found.loginId);
            data.put("WebApiToken", token);
        } else {
            State.User user = state.findUser(loginId);
            // a user who logged in on the machine by card sends no password
            if (user == null || !(user.password.equals(password) || password.isEmpty() && loggedInOn(machineName, user)))
                return reply(400, "Invalid login id or password");
            data.put("UserId", user.id);
            data.put("LoginId", user.loginId);
            data.put("Role", user.role);
        }
        return reply(200, data);
    }

    private static String aesDecrypt(String encrypted, byte[] key) throws GeneralSecurityException {
        byte[] bytes = Base64.getMimeDecoder().decode(encrypted);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(bytes, 0, 16));
        return new String(aes.doFinal(Arrays.copyOfRange(bytes, 16, bytes.length)), StandardCharsets.UTF_8);
    }

    private String publicKeyPem() {
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(keyPair.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----";
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    private static Object[] reply(int status, Object data) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("data", data);
        return new Object[] { status, new GsonBuilder().disableHtmlEscaping().create().toJson(json) };
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null)
            return params;
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(java.net.URLDecoder.decode(name, StandardCharsets.UTF_8), java.net.URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
