package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.perf.SDTableLogger;

import java.io.File;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Common facts about the product and its current user.
 */
public class ServiceDeskUtil {

    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

    /** The download URL of a sign-off's attachment. */
    public static final Pattern SIGNOFF_ATTACHMENT_URL_PATTERN = Pattern.compile("/api/v3/[a-z_]+/[0-9]+/sign_offs/[0-9]+/attachments/[0-9]+/_download");

    private Long systemUserId;

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    public static boolean isMSPOrSCP() {
        return isMSPLicense() || isSCPLicense();
    }

    /** This is the plain service-desk edition, not the MSP one. */
    public static boolean isMSPLicense() {
        return false;
    }

    /** Nor the SupportCenter one. */
    public static boolean isSCPLicense() {
        return false;
    }

    /** This is not the asset-management edition. */
    public boolean isAssetBuild() {
        return false;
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

    /** The server home, without a trailing separator. */
    public String getServerHomeDir() {
        return new File(SDDataManager.getInstance().getRootDir()).getAbsolutePath();
    }

    /** The folder that the stored paths "../fileAttachments/..." start from: the server home. */
    public String getAttachmentPath() {
        return getServerHomeDir();
    }

    /** The folder of the current helpdesk's files below fileAttachments; with one helpdesk, none. */
    public String getPortalBasedPath() {
        return "";
    }

    public boolean isUserContainsRole(String role) throws DataAccessException {
        return isUserContainsRole(role, getUserId());
    }

    public boolean isUserContainsRole(String role, Long userId) throws DataAccessException {
        return userId != null && MDHUsers.getInstance().getRolesForUser(userId).contains(role);
    }

    /** The user's name, or null when there is no such user. */
    public String getUserName(Long userId) throws DataAccessException {
        DataObject user = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
        return user.containsTable("AaaUser") ? user.getFirstRow("AaaUser").getString("FIRST_NAME") : null;
    }

    /** Sign-offs belong to the MSP and SupportCenter editions. */
    public boolean isSignoffEnabled() {
        return false;
    }

    /** Writes a row of the system log. */
    public void populateSystemLog(String module, String subModule, String message, String cause, int type, int action) {
        ErrorLogUtil.getInstance().populateSystemLog(module, subModule, message, cause, type, action);
    }
}
