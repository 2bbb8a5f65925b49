package com.nokia.components.cryptography;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Common cryptography tools
 */
public class Tools {

    /**
     * Calculates the MD5 checksum of the UTF-8 bytes of a string.
     * 
     * @param value The string to calculate the checksum of
     * @return the checksum as 32 lower case hexadecimal digits
     */
    public static String calculateMD5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder buffer = new StringBuilder(32);
            for (byte b : digest) {
                buffer.append(String.format("%02x", b & 0xff));
            }
            return buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }
}
