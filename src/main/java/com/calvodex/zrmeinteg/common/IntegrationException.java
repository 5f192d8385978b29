package com.calvodex.zrmeinteg.common;

/**
 * A failure of the analytics integration, by code: 6001 bad credentials, 6002 unknown host,
 * 6003 URL missing or add-on not licensed, 6004 AT key not created, 6006 credentials,
 * 6008 host change or SSO removal, 6010 workspace exists, 6012 SSO, 6013 certificate import.
 */
public class IntegrationException extends Exception {

    private final int errorCode;

    public IntegrationException(int errorCode) {
        super("Analytics integration error " + errorCode);
        this.errorCode = errorCode;
    }

    /** The bundle key of the error's text, whose {0} is the product name. */
    public String getErrorMessage() {
        return "sdp.admin.zreports.integration.error." + errorCode;
    }
}
