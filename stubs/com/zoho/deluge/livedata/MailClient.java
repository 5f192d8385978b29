// Stand-in for the Deluge scripting engine's sendmail task: the mail a script sends.
package com.zoho.deluge.livedata;

import java.util.List;

public class MailClient {

    private final String fromAddr;
    private final List<String> toAddr;
    private final List<String> ccAddr;
    private final List<String> bccAddr;
    private final String subject;
    private final String message;

    public MailClient(String fromAddr, List<String> toAddr, List<String> ccAddr, List<String> bccAddr, String subject, String message) {
        this.fromAddr = fromAddr;
        this.toAddr = toAddr;
        this.ccAddr = ccAddr;
        this.bccAddr = bccAddr;
        this.subject = subject;
        this.message = message;
    }

    public String getFromAddr() {
        return fromAddr;
    }

    public List<String> getToAddr() {
        return toAddr;
    }

    public List<String> getCCAddr() {
        return ccAddr;
    }

    public List<String> getBCCAddr() {
        return bccAddr;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }
}
