package com.calvodex.common.util;

import java.util.Locale;
import java.util.UUID;

/**
 * The API keys of technicians.
 */
public class TechnicianKeyUtil {

    private static final TechnicianKeyUtil INSTANCE = new TechnicianKeyUtil();

    public static TechnicianKeyUtil getInstance() {
        return INSTANCE;
    }

    /** A new random key; the user and expiry it is made for do not change its form. */
    public String generateTechAPIKey(Long userId, Long expiryTime) {
        return UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
    }
}
