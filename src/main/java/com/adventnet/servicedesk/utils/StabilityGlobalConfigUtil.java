package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.util.CacheUtil;

import java.util.List;

/**
 * The stability settings kept in table StabilityGlobalConfig, one value per parameter and category.
 */
public class StabilityGlobalConfigUtil {

    private static final StabilityGlobalConfigUtil INSTANCE = new StabilityGlobalConfigUtil();

    public static StabilityGlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The value of the parameter in the category, or null when there is no such row. */
    public String getStabilityConfigValue(String parameter, String category) throws DataAccessException {
        return GlobalConfigUtil.getParamValue("StabilityGlobalConfig", parameter, category);
    }

    /** The same value, kept in the cache until the table is written. */
    public String getStabilityConfigValueFromCache(String parameter, String category) throws DataAccessException {
        String key = "StabilityGlobalConfig:" + category + ":" + parameter;
        String value = (String) CacheUtil.getFromCache(key);
        if (value == null) {
            value = getStabilityConfigValue(parameter, category);
            if (value != null) {
                CacheUtil.addToCache(key, value, List.of("StabilityGlobalConfig"));
            }
        }
        return value;
    }

    public void updateStabilityGlobalConfigValue(String parameter, String category, String value) throws DataAccessException {
        UpdateQueryImpl query = new UpdateQueryImpl("StabilityGlobalConfig");
        query.setUpdateColumn("PARAMVALUE", value);
        query.setCriteria(GlobalConfigUtil.paramCriteria("StabilityGlobalConfig", parameter, category));
        DataAccessUtil.getInstance().update(query);
    }
}
