/*
 * Turns text into its stored form and back: the UTF-8 bytes in reversed order, then Base64, and
 * revGiy undoes the same two steps in the opposite order. For example, "ab" becomes the bytes of
 * "ba", stored as "YmE=".
 */
package com.calvodex.zrmeinteg.sync;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The stored form of the integration's secrets: the text's bytes reversed, then Base64.
 */
public class GiyME {

    public static String giy(String value) {
        return Base64.getEncoder().encodeToString(reverse(value.getBytes(StandardCharsets.UTF_8)));
    }

    public static String revGiy(String stored) {
        return new String(reverse(Base64.getDecoder().decode(stored)), StandardCharsets.UTF_8);
    }

    private static byte[] reverse(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }
}
