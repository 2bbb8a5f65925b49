package com.nokia.components.cryptography;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts configuration values with AES under the key of the
 * deployment: the system property <i>com.nokia.components.cryptography.key</i>
 * holds it as Base64 text (16, 24 or 32 bytes). The encrypted value is Base64
 * text, so that it fits a text column: a random initialization vector followed
 * by the cipher text.
 */
public class EedbCipher {

    /** System property holding the AES key as Base64 text. */
    public static final String PROPERTY_KEY = "com.nokia.components.cryptography.key";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES works on 16-byte blocks, so CBC needs a 16-byte IV. decode reads exactly this many
     * leading bytes back as the IV.
     */
    private static final int IV_LENGTH = 16;
    /**
     * One shared generator gives each call a fresh IV, so encrypting the same value twice gives
     * different text.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @return the key named by the system property PROPERTY_KEY
     * @throws IllegalStateException if the property is not set
     */
    private static SecretKeySpec getKey() {
        String key = System.getProperty(PROPERTY_KEY);
        if (key == null || "".equals(key.trim())) {
            throw new IllegalStateException("No encryption key: set the system property " + PROPERTY_KEY);
        }
        // The key must decode to 16, 24 or 32 bytes. Any other length fails in cipher.init and is
        // reported as an IllegalStateException by encode.
        return new SecretKeySpec(Base64.getDecoder().decode(key.trim()), "AES");
    }

    /**
     * Encrypts a value.
     * 
     * @param value The plain value
     * @return the encrypted value as Base64 text
     * @throws IllegalStateException if no key is set or the encryption fails
     */
    public static String encode(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The IV goes first, then the cipher text. For example, "abc" pads to 16 bytes, the
            // result is 32 bytes, and the Base64 text is 44 characters.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt value", e);
        }
    }

    /**
     * Decrypts a value encrypted with encode(String).
     * 
     * @param value The encrypted value as Base64 text
     * @return the plain value
     * @throws IllegalArgumentException if the value was not encrypted by this class under the key
     * @throws IllegalStateException if no key is set
     */
    public static String decode(String value) {
        try {
            byte[] data = Base64.getDecoder().decode(value);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 decoded bytes are the IV. This relies on the layout that encode writes.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
            // A wrong key or altered text usually fails the padding check and is reported as
            // IllegalArgumentException.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Could not decrypt value", e);
        }
    }
}
