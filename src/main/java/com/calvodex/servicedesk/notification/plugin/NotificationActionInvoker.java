package com.calvodex.servicedesk.notification.plugin;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands new notifications to the notification plugins; none is installed here, so each is logged.
 */
public class NotificationActionInvoker {

    private static final Logger LOGGER = Logger.getLogger(NotificationActionInvoker.class.getName());
    private static final NotificationActionInvoker INSTANCE = new NotificationActionInvoker();

    public static NotificationActionInvoker getInstance() {
        return INSTANCE;
    }

    /** One log line per DynamicNotifications row of the added rows. */
    public void pushNotification(DataObject added) throws Exception {
        for (Iterator rows = added.getRows("DynamicNotifications"); rows.hasNext(); ) {
            Row row = (Row) rows.next();
            LOGGER.log(Level.INFO, "Notification {0}: {1} of {2} {3} by user {4}", new Object[]{String.valueOf(row.get("DYNAMICNOTIFICATIONID")),
                row.get("NOTIFY_TYPE"), row.get("MODULE"), String.valueOf(row.get("MODULEID")), String.valueOf(row.get("OWNERID"))});
        }
    }
}
