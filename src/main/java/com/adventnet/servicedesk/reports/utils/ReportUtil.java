package com.adventnet.servicedesk.reports.utils;

import com.calvodex.mdh.MDHUsers;

/**
 * The users' report settings.
 */
public class ReportUtil {

    private static final ReportUtil INSTANCE = new ReportUtil();

    public static ReportUtil getInstance() {
        return INSTANCE;
    }

    /** "<userId>_cancreate": whether the user may create reports and widgets, which administrators (SDAdmin) may. */
    public Object getUserReportProperties(String key) throws Exception {
        if (key.endsWith("_cancreate")) {
            Long userId = Long.valueOf(key.substring(0, key.length() - "_cancreate".length()));
            return MDHUsers.getInstance().getRolesForUser(userId).contains("SDAdmin");
        }
        return null;
    }
}
