package com.adventnet.servicedesk.common;

/**
 * The mail settings of the help desk.
 */
public class MailUtilities {

    private static final MailUtilities INSTANCE = new MailUtilities();

    public static MailUtilities getInstance() {
        return INSTANCE;
    }

    /** The addresses mail is fetched for, comma separated: the help desk fetches no incoming mail. */
    public String getIncomingMailAliases() {
        return "";
    }
}
