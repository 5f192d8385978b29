package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The product's persistence beans.
 */
public class SDPersistenceBeanUtil {

    /** Writes the rows of every helpdesk, telling the notifications of the change. */
    public static final DataAccessUtil ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION = DataAccessUtil.getInstance();
}
