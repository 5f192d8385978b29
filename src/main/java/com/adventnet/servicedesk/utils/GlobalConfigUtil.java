package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * The settings kept in table GlobalConfig, one value per category and parameter.
 */
public class GlobalConfigUtil {

    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    public static GlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The value of the parameter in the category, or null when it is not set. */
    public String getGlobalConfigValue(String parameter, String category) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL));
        DataObject config = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        return config.containsTable("GlobalConfig") ? config.getFirstRow("GlobalConfig").getString("PARAMVALUE") : null;
    }
}
