package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The approval settings (table ApprovalConfig), one value per category and parameter.
 */
public class ApprovalConfigUtil {

    private static final ApprovalConfigUtil INSTANCE = new ApprovalConfigUtil();

    public static ApprovalConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The value of the parameter in the category, or null when it is not set. */
    public String getApprovalConfigValue(String parameter, String category) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ApprovalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ApprovalConfig", "CATEGORY"), category, QueryConstants.EQUAL));
        DataObject config = DataAccessUtil.getInstance().get("ApprovalConfig", criteria);
        return config.containsTable("ApprovalConfig") ? config.getFirstRow("ApprovalConfig").getString("PARAMVALUE") : null;
    }
}
