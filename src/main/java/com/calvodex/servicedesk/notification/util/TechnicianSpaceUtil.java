package com.calvodex.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The technicians' space: the bell notifications of the users, their texts and do-not-disturb
 * settings.
 */
public class TechnicianSpaceUtil {

    private static final TechnicianSpaceUtil INSTANCE = new TechnicianSpaceUtil();

    public static TechnicianSpaceUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the notifications are on (GlobalConfig TECHNICIAN_SPACE/ISENABLED), read on every call. */
    public boolean isTSEnabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ISENABLED", "TECHNICIAN_SPACE"));
    }

    /** The text key and kind of every notification type. */
    public DataObject getNotificationAttributesDO() throws Exception {
        return DataAccessUtil.getInstance().get("NotificationAttributes", null);
    }

    /** {"is_enabled": the user's do-not-disturb setting}, or null when the user has none. */
    public JSONObject getUserDontDisturbOption(Long userId) throws Exception {
        DataObject option = DataAccessUtil.getInstance().get("UserDontDisturb", new Criteria(Column.getColumn("UserDontDisturb", "USERID"), userId, QueryConstants.EQUAL));
        return option.containsTable("UserDontDisturb") ? new JSONObject().put("is_enabled", option.getFirstValue("UserDontDisturb", "ISENABLED")) : null;
    }

    /** {"display_message": the type's text for the user, {0} the owner's name and {1} the record's id}. */
    public JSONObject getDisplayMessage(String ownerName, Long moduleId, String notifType, Long userId) throws Exception {
        Row attributes = getNotificationAttributesDO().getRow("NotificationAttributes", new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), notifType, QueryConstants.EQUAL));
        String text = new SDResourceBundle(userId).getString(attributes.getString("MESSAGE_KEY"), new Object[]{ownerName, String.valueOf(moduleId)});
        return new JSONObject().put("display_message", text);
    }

    /** The locked accounts. */
    public SelectQuery getSelectQueryforLockedAccount() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
        query.addSelectColumn(Column.getColumn("LockedAccountDetails", "*"));
        return query;
    }

    /** {"locked_username", "locked_ipaddress"} of the lock among the locked accounts read. */
    public JSONObject getLockedAccountDetails(Long lockId, DataObject lockedAccounts) throws Exception {
        Row lock = lockedAccounts.getRow("LockedAccountDetails", new Criteria(Column.getColumn("LockedAccountDetails", "LOCK_ID"), lockId, QueryConstants.EQUAL));
        return new JSONObject().put("locked_username", lock.getString("USERNAME")).put("locked_ipaddress", lock.getString("IPADDRESS"));
    }

    /** Writes a notification of the owner about the module's record for each user, then counts and pushes it. */
    public void addUsersNotification(String module, Long moduleId, String notifType, Long ownerId, ArrayList userIds, Object additionalInfo) throws Exception {
        DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
        Row notification = new Row("DynamicNotifications");
        notification.set("OWNERID", ownerId);
        notification.set("NOTIFY_TYPE", notifType);
        notification.set("MODULE", module);
        notification.set("MODULEID", moduleId);
        notifDO.addRow(notification);
        for (Object userId : userIds) {
            Row user = new Row("UserNotifications");
            user.set("USERID", userId);
            user.set("DYNAMICNOTIFICATIONID", notification.get("DYNAMICNOTIFICATIONID"));
            notifDO.addRow(user);
        }
        DataObject added = DataAccessUtil.getInstance().add(notifDO);
        NotificationActionInvoker.getInstance().pushNotification(added);
        NotificationOperationHandler.getInstance().updateUserNotificationsCache(added);
    }
}
