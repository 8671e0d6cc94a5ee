/*
 * Encodes with the standard alphabet and decodes with the MIME decoder, which skips line breaks
 * and other characters outside the alphabet.
 */
package io.rollout.utils;

/**
 * Base64 over java.util.Base64. The flags parameter is kept for callers and not used.
 */
public class Base64 {
    public static String encodeToString(byte[] input, int flags) {
        return java.util.Base64.getEncoder().encodeToString(input);
    }

    public static byte[] decode(String input, int flags) {
        return java.util.Base64.getMimeDecoder().decode(input);
    }
}
