package com.talrero.parafaithhlibrary.waiver.CryptoUtils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES for the secure login calls: the login id, password and machine name are encrypted with a
 * key made for each request, which the server receives in the key material.
 */
public class AesUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * A new random AES key of keySize bits.
     */
    public static SecretKey generateKey(int keySize) throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(keySize, new SecureRandom());
        return keyGenerator.generateKey();
    }

    /**
     * Encrypts the UTF-8 text with a random IV. Returns Base64 (no line breaks) of the IV followed
     * by the cipher text.
     */
    public static String aesEncrypt(String plainText, SecretKey secretKey) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] ivAndCipherText = new byte[IV_LENGTH + cipherText.length];
            System.arraycopy(iv, 0, ivAndCipherText, 0, IV_LENGTH);
            System.arraycopy(cipherText, 0, ivAndCipherText, IV_LENGTH, cipherText.length);
            return Base64.encodeToString(ivAndCipherText, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encryption failed: " + e.getMessage(), e);
        }
    }
}
