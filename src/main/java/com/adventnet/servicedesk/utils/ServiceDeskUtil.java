package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.perf.SDTableLogger;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Common facts about the product and its current user.
 */
public class ServiceDeskUtil {

    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

    /** The download URL of a sign-off's attachment. */
    public static final Pattern SIGNOFF_ATTACHMENT_URL_PATTERN = Pattern.compile("/api/v3/[a-z_]+/[0-9]+/sign_offs/[0-9]+/attachments/[0-9]+/_download");

    private static final HashMap ENTITY_DETAILS = new HashMap();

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

    /** Writes the body with its content type, in the character encoding given (UTF-8 if null). */
    public static void writeResponse(HttpServletResponse response, String body, String contentType, String characterEncoding) {
        response.setContentType(contentType);
        response.setCharacterEncoding(characterEncoding == null ? "UTF-8" : characterEncoding);
        try {
            response.getWriter().write(body);
        } catch (IOException e) {
            Logger.getLogger(ServiceDeskUtil.class.getName()).log(Level.WARNING, "Cannot write the response", e);
        }
    }

    /** The login name of the current user. */
    public String getLoginName() throws DataAccessException {
        return getLoginRow().getString("NAME");
    }

    /** The domain of the current user's login; "" for a local login. */
    public String getDomainName() throws DataAccessException {
        String domainName = getLoginRow().getString("DOMAINNAME");
        return domainName == null ? "" : domainName;
    }

    public Long getLoginId() throws DataAccessException {
        return getLoginRow().getLong("LOGIN_ID");
    }

    private Row getLoginRow() throws DataAccessException {
        return DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), getUserId(), QueryConstants.EQUAL)).getFirstRow("AaaLogin");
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

    /** Sign-offs belong to the MSP and SupportCenter editions. */
    public boolean isSignoffEnabled() {
        return false;
    }

    public Long getLoggedInUserID(HttpServletRequest request) {
        return getUserId();
    }

    /** The reports module of a table of additional fields, or null: the requests' fields are of module Request. */
    public String getZRModuleName(String tableName) {
        return "WorkOrder_Fields".equalsIgnoreCase(tableName) ? "Request" : null;
    }

    /** The key under which loadUDFDynamicTableList lists the table. */
    public String getTableNameInLoadUDFDynamicModulesList(String tableName) {
        return tableName;
    }

    /** The dynamic tables of additional fields, by key: none exists. */
    public HashMap loadUDFDynamicTableList() {
        return new HashMap();
    }

    /** The entities that reports refer to, each with its table_name and column_name. */
    public HashMap loadEntityList() {
        return ENTITY_DETAILS;
    }

    public void addEntityDetail(String entity, String columnName, String tableName) {
        HashMap details = new HashMap();
        details.put("table_name", tableName);
        details.put("column_name", columnName);
        ENTITY_DETAILS.put(entity, details);
    }

    public void removeEntityDetail(String entity) {
        ENTITY_DETAILS.remove(entity);
    }

    /** Whether notification mails go as HTML: GlobalConfig NOTIFICATION/HTML_NOTIFICATION. */
    public boolean isHtmlEnabledForNotification() throws DataAccessException {
        return getGlobalConfigParamValueAsBooleanLiteral("NOTIFICATION", "HTML_NOTIFICATION");
    }

    /** Writes a row of the system log. */
    public void populateSystemLog(String module, String subModule, String message, String cause, int type, int action) {
        ErrorLogUtil.getInstance().populateSystemLog(module, subModule, message, cause, type, action);
    }

    /** The user's name (AaaUser.FIRST_NAME), or null for an unknown user. */
    public String getUserName(Long userId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
        DataObject user = DataAccessUtil.getInstance().get("AaaUser", criteria);
        return user.containsTable("AaaUser") ? user.getFirstRow("AaaUser").getString("FIRST_NAME") : null;
    }

    /** "Technician" when the current user is a technician of the portal, else "Requester". */
    public String getUserType() throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));
        query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));
        query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), getUserId(), QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(query).containsTable("PortalTechnicians") ? "Technician" : "Requester";
    }

    /** Every module of the help desk is on. */
    public boolean isModuleEnabled(String moduleName) {
        return true;
    }

    /** This is the service-desk build (not the asset-only one). */
    public boolean isServiceDeskBuild() {
        return true;
    }

    /** All GlobalConfig rows, cached until the table is written. */
    public DataObject getGlobalConfigCache() throws DataAccessException {
        DataObject globalConfig = (DataObject) CacheUtil.getFromCache("GLOBALCONFIG_CACHE");
        if (globalConfig == null) {
            globalConfig = DataAccessUtil.getInstance().get("GlobalConfig", null);
            CacheUtil.addToCache("GLOBALCONFIG_CACHE", globalConfig, List.of("GlobalConfig"));
        }
        return globalConfig;
    }

    /** Whether the GlobalConfig value of the category and parameter is "true". */
    public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws DataAccessException {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category));
    }

    /** An instance of the class that setting key names, or null when none is set. */
    public static Object getUtilClassInstance(String key, Object arg) throws Exception {
        String className = PersistenceInitializer.getConfigurationValue(key);
        return className == null ? null : Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** The time as the user reads it, or the fallback for no time. */
    public static String getTimeAsString(Long userId, Long time, String fallback) {
        return time == null ? fallback : new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.ENGLISH).format(new Date(time));
    }

    /** The scheme the web server is reached by: it serves plain HTTP. */
    public String getScheme() {
        return "http";
    }
}
