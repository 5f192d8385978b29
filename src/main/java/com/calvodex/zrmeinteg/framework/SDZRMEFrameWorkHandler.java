/*
 * Adapts the integration's framework hooks to this help desk: database reads and writes, the
 * scheduler, resource bundles, API authentication, entity metadata and stored OAuth credentials.
 * The current helpdesk comes from a thread-local and falls back to the default. The current user
 * comes from a request attribute that reloadCredentials sets after authenticating, so
 * reloadCredentials must run on a request before getUserId, the bundles or getNextScheduleTime can
 * see its user. OAuth clients live in OauthCredential rows. Per-helpdesk schedules are rows named
 * after template rows, enabled by resumeTask and disabled by suspendTask.
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.UserTransaction;

import org.json.JSONObject;

/**
 * The analytics integration hosted by this help desk.
 */
public class SDZRMEFrameWorkHandler extends ZRMEFrameWorkHandler {

    /** The request attribute that holds the user reloadCredentials bound. */
    private static final String USER_ATTRIBUTE = SDZRMEFrameWorkHandler.class.getName() + ".userId";
    /**
     * The pattern of the startTime text that resumeTask parses, read in the server's default time
     * zone.
     */
    private static final String SCHEDULE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public String getRootDir() {
        return SDDataManager.getInstance().getRootDir();
    }

    public Long getCurrentHelpdeskID() {
        // With no helpdesk on the thread, for example after reloadCredentials cleared it, the
        // default helpdesk is used.
        return MDHThreadLocal.getHelpdesk() != null ? MDHThreadLocal.getHelpdesk() : MDHSettings.getInstance().getDefaultHelpdeskId();
    }

    public void loadMDHDetails(Long helpdeskId) {
        MDHThreadLocal.setHelpdeskId(helpdeskId);
    }

    public String getESMDir(String folder, String subPath) {
        // A subPath that is empty or already starts with a separator gets none added. With / as
        // the separator, folder zreports and helpdesk 5, subPath uploadtool/conf gives
        // zreports/5/uploadtool/conf, and /uploadtool/temp gives zreports/5/uploadtool/temp.
        boolean separated = subPath.isEmpty() || subPath.startsWith("/") || subPath.startsWith(File.separator);
        return folder + File.separator + getCurrentHelpdeskID() + (separated ? "" : File.separator) + subPath;
    }

    public DataObject getDataObject(SelectQuery query) throws Exception {
        return DataAccessUtil.getInstance().get(query);
    }

    public void updateDataObject(DataObject dataObject) throws Exception {
        DataAccessUtil.getInstance().update(dataObject);
    }

    public void addDataObject(DataObject dataObject) throws Exception {
        DataAccessUtil.getInstance().add(dataObject);
    }

    public DataObject constructDataObject() {
        return DataAccessUtil.getInstance().constructDataObject();
    }

    public void deleteData(Criteria criteria) throws Exception {
        ResourcesUtil.getInstance().delete(criteria);
    }

    public void executeUpdateQuery(UpdateQuery query) throws Exception {
        DataAccessUtil.getInstance().update(query);
    }

    /**
     * Only renders the query as SQL text; nothing is executed.
     */
    public String getSelectQuery(SelectQuery query) throws Exception {
        return RelationalAPI.getInstance().getSelectSQL(query);
    }

    public Connection getDBConnection() throws Exception {
        return RelationalAPI.getInstance().getConnection();
    }

    /**
     * Hands out the persistence layer's user transaction; beginning and ending it is left to the
     * caller.
     */
    public UserTransaction getDBUserTransaction() {
        return DataAccess.getUserTransaction();
    }

    public String getActiveDatabase() throws Exception {
        return ConnectionUtil.getActiveDBServer();
    }

    /** The integration's own tables, whose changes are never recorded. */
    public HashSet getIgnoreTableList() {
        // A fresh set is built on each call, so a caller may change it freely.
        return new HashSet(Arrays.asList("zohoreportsconfiguration", "zrdynamicvaluesinfo", "schedule", "errorlog", "pendinguploadrecords",
                "pendinguniquepkmodulerecords", "pendingstaticdatarecords", "pendingstaticidrecords"));
    }

    /** The API's entities have no ids: none is a custom configuration, and no field or entity is found by id. */
    public boolean isCustomConfiguration(Long entityId) {
        return false;
    }

    public String getApiName(Long entityId) {
        return null;
    }

    public Long getEntityId(long fieldId) {
        return null;
    }

    public Long getEntityId(String entityApiName) {
        return null;
    }

    /** The reports module of an API entity; no API module is integrated. */
    public String getApiModuleName(String apiName) {
        return null;
    }

    public String getColumnNameByEntity(String entityApiName, String fieldApiName) {
        // A null entity name gives null without looking anything up.
        Field field = entityApiName == null ? null : field(entityApiName, fieldApiName);
        return field == null ? null : field.getColumnName();
    }

    public JSONObject getFieldJson(long fieldId) {
        return null;
    }

    /** {fields:{<name>:{display_name, id}}} of the entity, or null. */
    public JSONObject getMetaInfo(String apiName) {
        Entity entity = Entity.getByName(apiName);
        if (entity == null) {
            return null;
        }
        JSONObject fields = new JSONObject();
        for (Field field : entity.getFields()) {
            // display_name repeats the field's name; getDisplayName answers the same way.
            fields.put(field.getName(), new JSONObject().put("display_name", field.getName()));
        }
        return new JSONObject().put("fields", fields);
    }

    public boolean isCustomCheck(Long entityId, String alias, String baseTable) {
        return false;
    }

    public JSONObject getColumnDetails(Object fieldId) {
        return null;
    }

    public Map getFieldDetails(long fieldId) {
        return null;
    }

    public String getDisplayName(String columnApiName, String moduleApiName) {
        Field field = field(moduleApiName, columnApiName);
        return field == null ? null : field.getName();
    }

    public String getResourceBuldleString(String key) throws Exception {
        // The bundle follows the user id bound by reloadCredentials; with none bound, it is built
        // for user -1.
        return bundle().getString(key);
    }

    public String getResourceBuldleString(String key, Object[] args) throws Exception {
        return bundle().getString(key, args);
    }

    /**
     * Always the US locale, whatever the current user.
     */
    public String getUSResourceBuldleString(String key) {
        return new SDResourceBundle(Locale.US).getString(key);
    }

    /**
     * The bundle is chosen by the bound user id, as in getResourceBuldleString, not from the
     * request passed in.
     */
    public String getRequestSDBundle(HttpServletRequest request, String key) throws Exception {
        return bundle().getString(key);
    }

    public String getRequestSDBundle(HttpServletRequest request, String key, Object[] args) throws Exception {
        return bundle().getString(key, args);
    }

    public long getUserId() {
        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        // With no current request, or one that reloadCredentials did not mark, the user id is -1.
        Object userId = request == null ? null : request.getAttribute(USER_ATTRIBUTE);
        return userId == null ? -1 : (Long) userId;
    }

    /** Binds the user of the request's key and the default helpdesk, after dropping what an earlier request left on the thread. */
    public boolean reloadCredentials(HttpServletRequest request) throws Exception {
        // Clearing both ids first keeps a user or helpdesk left on a reused thread from leaking
        // into this request. A helpdesk left null makes getCurrentHelpdeskID fall back to the
        // default.
        MDHThreadLocal.setUserId(null);
        MDHThreadLocal.setHelpdeskId(null);
        try {
            SDPAPIAuthenticationUtil.authenticateAPICall(request);
        } catch (SDPAPIException e) {
            // On failure the attribute is not set, so getUserId gives -1 for this request.
            return false;
        }
        // Copies whatever user id authentication left on the thread into the attribute that
        // getUserId reads.
        request.setAttribute(USER_ATTRIBUTE, MDHThreadLocal.getUserId());
        return true;
    }

    public String getUserPersonalizedTimeFormat(long userId) {
        // One fixed pattern for every user; getNextScheduleTime formats with it.
        return "dd/MM/yyyy HH:mm:ss";
    }

    /** Users have no email address in this help desk. */
    public String getEmailIDforUserID(String userId) {
        return null;
    }

    public Object getLoginNameFor(long userId) throws Exception {
        return DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL))
                .getValue("AaaLogin", "NAME", null);
    }

    public HashMap getUserIDforEmailIDList(Set emails, boolean caseSensitive) {
        // No lookup is made: every email set yields an empty map, so callers find no user for any
        // address.
        return new HashMap();
    }

    public Map getUserIDforEmailIDList(Set emails) {
        return getUserIDforEmailIDList(emails, false);
    }

    /** The integration's OAuth client (OauthCredential row, MODULE aainteg): clientid, clientsecret[, refreshtoken]; null when none is stored. */
    public JSONObject getZROauthCredentials(Object credentialId, boolean withRefreshToken) throws Exception {
        // A null id gives null without a query.
        Row row = credentialId == null ? null : DataAccessUtil.getInstance().get("OauthCredential", credentialCriteria(credentialId)).getRow("OauthCredential");
        if (row == null) {
            return null;
        }
        JSONObject credential = new JSONObject().put("clientid", row.get("CLIENTID")).put("clientsecret", row.get("CLIENTSECRET"));
        // The refresh token is added only when asked for; getReportClient asks for it.
        return withRefreshToken ? credential.put("refreshtoken", row.get("REFRESHTOKEN")) : credential;
    }

    /** Stores the form's client and the tokens (else the form's refresh token) on the credential, a new one when it is not stored; gives its id. */
    public Object updateZROauthCredentials(ZRConfigurationDefForm form, OauthTokens tokens, String credentialId, boolean quickSetup) throws Exception {
        // The text null counts as no id, as in deleteOauthCredentials.
        boolean isNew = credentialId == null || "null".equals(credentialId);
        DataObject credentials = isNew ? null : DataAccessUtil.getInstance().get("OauthCredential", credentialCriteria(credentialId));
        Row row = isNew ? null : credentials.getRow("OauthCredential");
        // A stored id whose row is gone is also treated as new, so a fresh row is created.
        isNew = row == null;
        if (isNew) {
            credentials = DataAccessUtil.getInstance().constructDataObject();
            row = new Row("OauthCredential");
            // MODULE is set only on new rows; an existing row keeps its own.
            row.set("MODULE", "aainteg");
        }
        row.set("CLIENTID", form.getClientID());
        row.set("CLIENTSECRET", form.getClientSecret());
        // The tokens' refresh token wins. Without tokens, or when they carry none, the form's
        // value is stored.
        row.set("REFRESHTOKEN", tokens != null && tokens.getRefreshToken() != null ? tokens.getRefreshToken().getValue() : form.getRefreshToken());
        // Without tokens, the stored access token is cleared to null.
        row.set("ACCESSTOKEN", tokens != null ? tokens.getAccessToken().getValue() : null);
        if (isNew) {
            credentials.addRow(row);
            DataAccessUtil.getInstance().add(credentials);
        } else {
            credentials.updateRow(row);
            DataAccessUtil.getInstance().update(credentials);
        }
        // Read from the row after it is written, so the caller receives the id of the row just
        // added or updated.
        return row.get("CREDENTIALID");
    }

    public void deleteOauthCredentials(Object credentialId) throws Exception {
        if (credentialId != null && !"null".equals(credentialId)) {
            DataAccessUtil.getInstance().delete(credentialCriteria(credentialId));
        }
    }

    private static Criteria credentialCriteria(Object credentialId) {
        // The id may be a Long or its text: 12 and "12" both match CREDENTIALID 12, and text that
        // is not a number throws NumberFormatException.
        return new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), Long.valueOf(credentialId.toString()), QueryConstants.EQUAL);
    }

    public void populateAuditLog(String module, String operation, String message, int status, int level) {
        // Status 1 logs as an error, and any other status as information.
        ServiceDeskUtil.getInstance().populateSystemLog(module, operation, message, null, status == 1 ? ErrorLogUtil.ERROR : ErrorLogUtil.INFO, level);
    }

    public void populateUserAuditLog(String module, String operation, String message, int status, int level) {
        // User actions go to the same system log.
        populateAuditLog(module, operation, message, status, level);
    }

    public String getMETrackerID() {
        return null;
    }

    public HashMap getProxyDetails() {
        return new HashMap();
    }

    /** The host without the characters a name may not hold. */
    public String removeURLCharacters(String url) {
        // Keeps letters, digits, dots and hyphens only: a-b.c:8443/x becomes a-b.c8443x.
        return url.replaceAll("[^A-Za-z0-9.-]", "");
    }

    public Object getResponseObject(HashMap config) throws Exception {
        return IntegCommonUtil.getInstance().getResponseObject(config);
    }

    public void resumeTask(String template, String startTime, Long period, String unit) throws Exception {
        // The helpdesk's copy is named from the template: UploadTemplate for helpdesk 5 becomes
        // Upload_5.
        String name = scheduleName(template);
        DataObject data = DataAccessUtil.getInstance().get("Schedule", scheduleCriteria(name));
        Row row = data.getRow("Schedule");
        Row templateRow = DataAccessUtil.getInstance().get("Schedule", scheduleCriteria(template)).getFirstRow("Schedule");
        // A missing copy is created with the template's task class.
        if (row == null) {
            row = new Row("Schedule");
            row.set("SCHEDULE_NAME", name);
            row.set("TASK_CLASS", templateRow.get("TASK_CLASS"));
            data.addRow(row);
        }
        // A given start time is parsed with SCHEDULE_TIME_FORMAT in the server's zone. Otherwise
        // an existing start stays; failing that, the template's start is used, and failing that,
        // now.
        if (startTime != null) {
            SimpleDateFormat format = new SimpleDateFormat(SCHEDULE_TIME_FORMAT);
            format.setTimeZone(IntegCommonUtil.getInstance().getZRTimeZone());
            row.set("START_TIME", format.parse(startTime).getTime());
        } else if (row.get("START_TIME") == null) {
            row.set("START_TIME", templateRow.get("START_TIME") != null ? templateRow.get("START_TIME") : System.currentTimeMillis());
        }
        // Period and unit are set together. Given values win; otherwise an existing period stays,
        // or else both come from the template.
        if (period != null) {
            row.set("TIME_PERIOD", period);
            row.set("UNIT_OF_TIME", unit);
        } else if (row.get("TIME_PERIOD") == null) {
            row.set("TIME_PERIOD", templateRow.get("TIME_PERIOD"));
            row.set("UNIT_OF_TIME", templateRow.get("UNIT_OF_TIME"));
        }
        // Resuming always enables the row, even when only the start or the period changed.
        row.set("ISENABLED", true);
        data.updateRow(row);
        DataAccessUtil.getInstance().update(data);
        // Runs after the update because the scheduler reads the schedule from the table.
        Scheduler.getInstance().scheduleFromTable(name);
    }

    public void suspendTask(String template) throws Exception {
        String name = scheduleName(template);
        DataObject data = DataAccessUtil.getInstance().get("Schedule", scheduleCriteria(name));
        Row row = data.getRow("Schedule");
        // A missing row is skipped, but the name is unscheduled either way.
        if (row != null) {
            row.set("ISENABLED", false);
            data.updateRow(row);
            DataAccessUtil.getInstance().update(data);
        }
        Scheduler.getInstance().unschedule(name);
    }

    public boolean isScheduleEnabled(String schedule) throws Exception {
        Row row = DataAccessUtil.getInstance().get("Schedule", scheduleCriteria(schedule)).getRow("Schedule");
        // A null ISENABLED counts as disabled.
        return row != null && Boolean.TRUE.equals(row.getBoolean("ISENABLED"));
    }

    public long getLastExecutionTimeOfTask(String schedule) {
        return Scheduler.getInstance().getLastRunTime(schedule);
    }

    public String getNextScheduleTime(String schedule) throws Exception {
        long next = Scheduler.getInstance().getNextRunTime(schedule);
        // A negative next run time means there is none and gives null; otherwise it is formatted
        // with the fixed user pattern.
        return next < 0 ? null : new SimpleDateFormat(getUserPersonalizedTimeFormat(getUserId())).format(new Date(next));
    }

    /** Nothing of a helpdesk's metadata is cached here. */
    public void resetCurrentHelpdeskMetainfo() {
    }

    public void populateModuleAdditionalFields(String module) throws Exception {
        ZRUDFHandler.getInstance().populateModuleAdditionalFields(module);
    }

    private SDResourceBundle bundle() {
        return new SDResourceBundle(getUserId());
    }

    private static Field field(String entityName, String fieldName) {
        Entity entity = Entity.getByName(entityName);
        return entity == null ? null : entity.getFieldByName(fieldName);
    }

    private String scheduleName(String template) {
        // Every occurrence of Template is removed before the helpdesk id is appended.
        return template.replace("Template", "") + "_" + getCurrentHelpdeskID();
    }

    private static Criteria scheduleCriteria(String name) {
        return new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), name, QueryConstants.EQUAL);
    }
}
