/*
 * Hashes a string with MD5 through the JDK's MessageDigest, in one static method that needs no
 * setup and keeps no state.
 */
package com.melmedor.android.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    // The MD5 digest of the string's UTF-8 bytes as lower-case hex.
    public static String getFrom(String string) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
