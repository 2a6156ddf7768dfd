package com.solnonia.vtlib.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives the password of the unidentified-driver account from its name and the account's UUID.
 */
public final class PasswordHasher {

    private PasswordHasher() {
    }

    /**
     * @return the lower-case hex SHA-256 of the salt followed by the value.
     */
    public static String hashPassword(String value, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((salt + value).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
