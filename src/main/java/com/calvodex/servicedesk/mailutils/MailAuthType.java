package com.calvodex.servicedesk.mailutils;

/**
 * How a mail server account signs in.
 */
public enum MailAuthType {
    OAUTH
}
