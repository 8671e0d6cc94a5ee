/*
 * Builds a fingerprint from chosen property values by joining them in the order of the given keys
 * and hashing the result with MD5.
 */
package io.rollout.utils;

import io.rollout.reporting.DeviceProperties.PropertyType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class MD5Generator {
    /**
     * MD5, in lower-case hex, of the values of the given keys joined by "|". Absent keys are left
     * out.
     */
    public static String createMD5FromObjects(Map<String, ?> values, PropertyType[] keys) {
        StringBuilder joined = new StringBuilder();
        for (PropertyType key : keys) {
            Object value = values.get(key.toString());
            // A missing key leaves no empty slot, so asking for keys A, B and C with B absent
            // hashes the same as asking only for A and C.
            if (value != null) {
                if (joined.length() > 0) {
                    joined.append('|');
                }
                joined.append(value);
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(joined.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x on a byte always gives two digits, negatives included, because the
                // formatter treats the byte as unsigned in hex; the result is 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
