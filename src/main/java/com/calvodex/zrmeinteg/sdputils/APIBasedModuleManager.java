/*
 * Looks up reports modules in one map, from display name to a JSON object of parameters, and
 * builds the query that reads a module's new rows. The map is held by a lazily created singleton
 * and every lookup goes through it. A name that is not in the map yields null, or false for
 * isCustomModule.
 */
package com.calvodex.zrmeinteg.sdputils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The reports modules that are read through the API's entities: each module's display name, API
 * name and parameters (parentObject, baseTable, criteriaCreatedTime, criteriaDeletedTime,
 * pkcolumn). None is integrated until a module file names one.
 */
public class APIBasedModuleManager {

    private static APIBasedModuleManager apiBasedModuleManager = null;
    private final Map<String, JSONObject> modules = new HashMap<>();

    public static synchronized APIBasedModuleManager getInstance() {
        if (apiBasedModuleManager == null) {
            apiBasedModuleManager = new APIBasedModuleManager();
        }
        return apiBasedModuleManager;
    }

    public String getModuleName(Long entityId) {
        for (Map.Entry<String, JSONObject> module : modules.entrySet()) {
            // A null id never matches, and a module without entityId reads as 0 through optLong.
            if (entityId != null && entityId.equals(module.getValue().optLong("entityId"))) {
                return module.getKey();
            }
        }
        return null;
    }

    public String getApiNameInJson(String display) {
        return getApiName(display);
    }

    public String getApiName(String display) {
        JSONObject module = modules.get(display);
        // optString with a null default returns null when the module has no apiName.
        return module == null ? null : module.optString("apiName", null);
    }

    public String getParamValueForApiBased(String module, String param) {
        JSONObject details = modules.get(module);
        return details == null ? null : details.optString(param, null);
    }

    public boolean isCustomModule(String module) {
        JSONObject details = modules.get(module);
        // A missing isCustom flag counts as false.
        return details != null && details.optBoolean("isCustom");
    }

    /** The module's base-table rows created from one time up to another. */
    public SelectQuery constructAPIQuery(String module, long from, long to) {
        String baseTable = getParamValueForApiBased(module, "baseTable");
        SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
        Column created = Column.getColumn(baseTable, getParamValueForApiBased(module, "criteriaCreatedTime"));
        // The range is half-open: with from 100 and to 200, rows created at 100 through 199 match,
        // so back-to-back ranges never read the same row twice.
        query.setCriteria(new Criteria(created, from, QueryConstants.GREATER_EQUAL).and(new Criteria(created, to, QueryConstants.LESS_THAN)));
        return query;
    }
}
