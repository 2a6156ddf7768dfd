/*
 * Gives a static SHA-256 hex digest of a string.
 */
package com.solnonia.vtlib.vbus.connection2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Wi-Fi device set-up helpers.
 */
public class WifiConnector {

    /**
     * Lower-case hex SHA-256 of the text's UTF-8 bytes.
     */
    public static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte d : digest) {
                // %02x pads each byte to two lower-case digits, and a negative byte such as -1
                // becomes ff, so the result is always 64 characters.
                b.append(String.format("%02x", d));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
