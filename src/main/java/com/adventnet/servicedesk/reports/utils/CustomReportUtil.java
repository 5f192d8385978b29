package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The custom reports (table CustomReport) and who may see them.
 */
public class CustomReportUtil {

    private static final CustomReportUtil INSTANCE = new CustomReportUtil();

    public static CustomReportUtil getInstance() {
        return INSTANCE;
    }

    /** The ids of the reports the user may view: the public ones and the user's own. */
    public Collection<Long> getAllowedReportForUser(long userId) throws DataAccessException {
        Criteria allowed = new Criteria(Column.getColumn("CustomReport", "IS_PUBLIC"), true, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("CustomReport", "CREATEDBY"), userId, QueryConstants.EQUAL));
        Collection<Long> reportIds = new ArrayList<>();
        for (Iterator ids = DataAccessUtil.getInstance().get("CustomReport", allowed).get("CustomReport", "REPORTID"); ids.hasNext(); ) {
            reportIds.add((Long) ids.next());
        }
        return reportIds;
    }
}
