package com.calvodex.servicedesk.authentication.util;

import com.calvodex.servicedesk.authentication.handler.SDAuthHandler;

/**
 * Authentication helpers.
 */
public class SDAuthUtil {

    private static final SDAuthHandler AUTH_HANDLER = new SDAuthHandler();

    /** The handler the login framework uses for this product. */
    public static SDAuthHandler getSDAuthHandler() {
        return AUTH_HANDLER;
    }
}
