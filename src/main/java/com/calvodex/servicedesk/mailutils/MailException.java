package com.calvodex.servicedesk.mailutils;

/**
 * A failure of a mail server account's settings, with its error code.
 */
public class MailException extends Exception {

    private final int errorCode;

    public MailException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
