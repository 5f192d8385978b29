// Stand-in for the Deluge scripting engine's host: loads the installation's hooks and runs one date or mail task.
package com.zoho.deluge;

import com.zoho.deluge.livedata.ExternalInterfaceImpl;
import com.zoho.deluge.livedata.MailClient;
import com.zoho.deluge.livedata.SystemProperties;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;

/**
 * Usage: DelugeEngine date FORMAT ZONE VALUE | mail FROM TO[,TO...] SUBJECT MESSAGE. A value of the
 * form yyyy-MM-dd goes in as java.sql.Date, yyyy-MM-dd HH:mm:ss as Timestamp, any other as text.
 */
public class DelugeEngine {

    public static void main(String[] args) throws Exception {
        SystemProperties properties = (SystemProperties) Class.forName("com.calvodex.deluge.onpremise.execute.OnPremiseSystemPropertiesImpl")
                .getConstructor().newInstance();
        ExternalInterfaceImpl external = (ExternalInterfaceImpl) Class.forName("com.calvodex.deluge.onpremise.execute.OnPremiseExternalInterface")
                .getConstructor(SystemProperties.class).newInstance(properties);
        System.out.println("Service: " + properties.getServiceName());
        System.out.println("Execution details: " + properties.getDelugeExecutionDetails());
        System.out.println("Admin mail: \"" + properties.getAdminMailID() + "\", login mail: \"" + properties.getLoginMailID() + "\"");
        System.out.println("Login ZUID: " + properties.getLoginZUID() + ", logger enabled: " + properties.isLoggerEnabled());
        System.out.println("User execution details: " + properties.getUserExecutionDetails().getClass().getName());
        if (args.length == 4 && args[0].equals("date")) {
            Object value = args[3];
            if (args[3].matches("\\d{4}-\\d{2}-\\d{2}")) {
                value = Date.valueOf(args[3]);
            } else if (args[3].matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                value = Timestamp.valueOf(args[3]);
            }
            Object result = external.convertDateTimeValue(args[1], args[2], value);
            System.out.println("Date: " + result + " (" + result.getClass().getName() + ")");
        } else if (args.length == 5 && args[0].equals("mail")) {
            external.executeMailTask(new MailClient(args[1], Arrays.asList(args[2].split(",")), null, null, args[3], args[4]));
            System.out.println("Mail sent to " + args[2]);
        } else if (args.length > 0) {
            System.err.println("Usage: DelugeEngine date FORMAT ZONE VALUE | mail FROM TO[,TO...] SUBJECT MESSAGE");
        }
    }
}
