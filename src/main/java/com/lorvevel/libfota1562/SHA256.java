/*
 * Computes the SHA-256 digest of a byte array in one call, returning the 32-byte hash.
 */
package com.lorvevel.libfota1562;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256 {
    public static byte[] calculate(byte[] data) {
        // Stays null if SHA-256 is unavailable, so callers must check the result for null.
        byte[] digest = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            digest = md.digest(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }
}
