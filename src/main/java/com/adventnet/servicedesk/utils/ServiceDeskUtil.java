package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Common facts about the product and its current user.
 */
public class ServiceDeskUtil {

    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

    private Long systemUserId;

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    /** This is the plain service-desk edition, neither MSP nor SupportCenter. */
    public static boolean isMSPOrSCP() {
        return false;
    }

    /** The user the current thread works for, or null outside a user's request. */
    public Long getUserId() {
        return MDHThreadLocal.getUserId();
    }

    /** The user named System, who acts for the product itself. */
    public synchronized Long getSystemUser() throws DataAccessException {
        if (systemUserId == null) {
            Criteria criteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", QueryConstants.EQUAL);
            systemUserId = (Long) DataAccessUtil.getInstance().get("AaaUser", criteria).getFirstValue("AaaUser", "USER_ID");
        }
        return systemUserId;
    }
}
