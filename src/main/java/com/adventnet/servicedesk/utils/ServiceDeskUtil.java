package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.perf.SDTableLogger;

import java.io.File;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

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

    public static boolean isMSPLicense() {
        return false;
    }

    public static boolean isSCPLicense() {
        return false;
    }

    /** This is not the asset-management edition. */
    public boolean isAssetBuild() {
        return false;
    }

    /** The server home, without a separator at the end. */
    public String getServerHomeDir() {
        return new File(SDDataManager.getInstance().getRootDir()).getPath();
    }

    /** Writes a system-log row (table ErrorLog): type 1 error, 2 info, 3 warning; action 1 add. */
    public void populateSystemLog(String module, String subModule, String message, String cause, int type, int action) {
        ErrorLogUtil.getInstance().populateSystemLog(module, subModule, message, cause, type, action);
    }

    /** The rows of the data set as {"columns":[labels],"data":[[values as text],...]}. */
    public static Object serializeDataSetAsJSON(DataSet dataSet) throws SQLException {
        JSONArray columns = new JSONArray();
        for (int i = 1; i <= dataSet.getColumnCount(); i++) {
            columns.put(dataSet.getColumnName(i));
        }
        JSONArray data = new JSONArray();
        while (dataSet.next()) {
            JSONArray row = new JSONArray();
            for (int i = 1; i <= columns.length(); i++) {
                row.put(String.valueOf(dataSet.getAsString(i)));
            }
            data.put(row);
        }
        return new JSONObject().put("columns", columns).put("data", data);
    }

    /** Logs each table of the JSON under its title, as text. */
    public static void logSerializedJSON(JSONObject json, Logger logger) {
        for (String title : json.keySet()) {
            logger.log(Level.INFO, new SDTableLogger(title, json.getJSONObject(title)).getTableContent());
        }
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
