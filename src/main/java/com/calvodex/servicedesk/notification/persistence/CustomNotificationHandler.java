package com.calvodex.servicedesk.notification.persistence;

import com.adventnet.persistence.DataObject;

/**
 * A Handler of NotificationHandler.xml: adds its own notification rows for the written rows.
 * Implementations have a public no-argument constructor.
 */
public interface CustomNotificationHandler {

    void handleDataObject(DataObject source, DataObject notifDO) throws Exception;
}
