/*
 * Moves integration keys to a new owner and mails that owner about it. updateOwnership rewrites
 * OWNERID for all given keys in one update. sendIntegrationKeyNotifications reads one key and the
 * owner's address and builds the mail from bundle texts, so it does not depend on the ownership
 * having changed first.
 */
package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The integration keys (table IntegrationKey) and their owners.
 */
public class IntegrationKeyUtil {

    private static final Logger LOGGER = Logger.getLogger(IntegrationKeyUtil.class.getName());
    private static final IntegrationKeyUtil INSTANCE = new IntegrationKeyUtil();

    public static IntegrationKeyUtil getInstance() {
        return INSTANCE;
    }

    /** Gives the keys to the new owner. */
    public void updateOwnership(Long newOwnerId, Long[] keyIds) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("IntegrationKey");
        query.setUpdateColumn("OWNERID", newOwnerId);
        // One update covers every id in the array through an IN criteria; ids that match no key
        // are simply not updated.
        query.setCriteria(new Criteria(Column.getColumn("IntegrationKey", "KEYID"), keyIds, QueryConstants.IN));
        DataAccessUtil.getInstance().update(query);
    }

    /** Mails the new owner (AaaUser.EMAILID) that the current user gave them the key; a mail that can't be sent is logged. */
    public void sendIntegrationKeyNotifications(String action, Long keyId, Long newOwnerId) throws DataAccessException {
        DataObject key = DataAccessUtil.getInstance().get("IntegrationKey", new Criteria(Column.getColumn("IntegrationKey", "KEYID"), keyId, QueryConstants.EQUAL));
        DataObject owner = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), newOwnerId, QueryConstants.EQUAL));
        String emailId = owner.containsTable("AaaUser") ? owner.getFirstRow("AaaUser").getString("EMAILID") : null;
        // If the owner is unknown, has no mail address, or the key is unknown, the method ends
        // quietly, with nothing sent or logged.
        if (emailId == null || !key.containsTable("IntegrationKey")) {
            return;
        }
        // SDResourceBundle reads the English texts whatever user id it is given.
        SDResourceBundle bundle = new SDResourceBundle(newOwnerId);
        // Argument {0} is the current user's name and {1} is the key's name. A failing user-name
        // lookup throws here, before the try.
        Object[] args = {ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId()), key.getFirstRow("IntegrationKey").getString("NAME")};
        try {
            // The bundle keys are built from the action: sdp.integrationkey.<action>.mail.subject
            // and .mail.body. They are looked up inside the try, so a missing key is logged like a
            // failed mail.
            NotificationFactory.getInstance().sendMailNotification(null, emailId, bundle.getString("sdp.integrationkey." + action + ".mail.subject", args),
                    bundle.getString("sdp.integrationkey." + action + ".mail.body", args), "", "", null, null, null, null, null, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot mail " + emailId + " about integration key " + keyId, e);
        }
    }
}
