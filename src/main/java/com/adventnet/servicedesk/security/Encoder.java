package com.adventnet.servicedesk.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodings of values that settings files hold.
 */
public class Encoder {

    /** The value in Base64, as the upload tool reads its proxy password. */
    public static String convertToNewBase(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
