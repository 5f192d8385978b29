// Stand-in for the Deluge scripting engine's hooks into the installation that runs it.
package com.zoho.deluge.livedata;

import java.util.TimeZone;

public abstract class ExternalInterfaceImpl {

    protected final SystemProperties systemProperties;

    public ExternalInterfaceImpl(SystemProperties systemProperties) {
        this.systemProperties = systemProperties;
    }

    /** The value of a script's date or time in the zone of the installation. */
    public abstract Object convertDateTimeValue(String dateFormat, String timeZone, Object value);

    /** Sends a script's mail. */
    public abstract void executeMailTask(MailClient mailClient) throws Exception;

    /** The server's time zone id. */
    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
