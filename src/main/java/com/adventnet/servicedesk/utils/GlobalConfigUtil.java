package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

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
        return getParamValue("GlobalConfig", parameter, category);
    }

    /** Sets the value of the parameter in the category, adding the row when there is none. */
    public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws DataAccessException {
        DataObject config = DataAccessUtil.getInstance().get("GlobalConfig", paramCriteria("GlobalConfig", parameter, category));
        Row row = config.getRow("GlobalConfig");
        if (row == null) {
            row = new Row("GlobalConfig");
            row.set("CATEGORY", category);
            row.set("PARAMETER", parameter);
            config.addRow(row);
        }
        row.set("PARAMVALUE", value);
        config.updateRow(row);
        DataAccessUtil.getInstance().update(config);
    }

    /** PARAMVALUE of a settings table (GlobalConfig, StabilityGlobalConfig) for the parameter and category, or null. */
    static String getParamValue(String tableName, String parameter, String category) throws DataAccessException {
        DataObject config = DataAccessUtil.getInstance().get(tableName, paramCriteria(tableName, parameter, category));
        return config.containsTable(tableName) ? config.getFirstRow(tableName).getString("PARAMVALUE") : null;
    }

    static Criteria paramCriteria(String tableName, String parameter, String category) {
        return new Criteria(Column.getColumn(tableName, "PARAMETER"), parameter, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(tableName, "CATEGORY"), category, QueryConstants.EQUAL));
    }

    /** The value of the parameter in the category, or the default when it is not set. */
    public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws DataAccessException {
        String value = getGlobalConfigValue(parameter, category);
        return value != null ? value : defaultValue;
    }

    /** Sets the value of the parameter in the category. */
    public void updateGlobalConfigValue(String parameter, String category, String value) throws DataAccessException {
        addOrUpdateGlobalConfig(parameter, category, value);
    }
}
