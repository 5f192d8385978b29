package com.calvodex.zrmeinteg.framework;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.UserTransaction;

import org.json.JSONObject;

/**
 * What the analytics integration needs of the help desk that hosts it: its folders, helpdesks,
 * database, texts, users, OAuth credentials, system log and scheduled tasks.
 */
public abstract class ZRMEFrameWorkHandler {

    private static ZRMEFrameWorkHandler frameWorkHandler = null;

    public static synchronized ZRMEFrameWorkHandler getZRMEFrameWorkIMPL() {
        if (frameWorkHandler == null) {
            frameWorkHandler = new SDZRMEFrameWorkHandler();
        }
        return frameWorkHandler;
    }

    /** The server home, ending with a separator. */
    public abstract String getRootDir();

    /** The thread's helpdesk, else the default one. */
    public abstract Long getCurrentHelpdeskID();

    public abstract void loadMDHDetails(Long helpdeskId);

    /** The helpdesk's folder below the folder, with the sub-path (with or without a leading separator) appended. */
    public abstract String getESMDir(String folder, String subPath);

    public abstract DataObject getDataObject(SelectQuery query) throws Exception;

    public abstract void updateDataObject(DataObject dataObject) throws Exception;

    public abstract void addDataObject(DataObject dataObject) throws Exception;

    public abstract DataObject constructDataObject() throws Exception;

    public abstract void deleteData(Criteria criteria) throws Exception;

    public abstract void executeUpdateQuery(UpdateQuery query) throws Exception;

    /** The SQL of the query, its columns labelled with their aliases. */
    public abstract String getSelectQuery(SelectQuery query) throws Exception;

    public abstract Connection getDBConnection() throws Exception;

    public abstract UserTransaction getDBUserTransaction() throws Exception;

    /** "postgres", "mssql" or another server name. */
    public abstract String getActiveDatabase() throws Exception;

    /** The tables whose changes are never recorded, in lower case. */
    public abstract HashSet getIgnoreTableList() throws Exception;

    public abstract boolean isCustomConfiguration(Long entityId) throws Exception;

    public abstract String getApiName(Long entityId) throws Exception;

    public abstract Long getEntityId(long fieldId) throws Exception;

    public abstract Long getEntityId(String entityApiName) throws Exception;

    public abstract String getApiModuleName(String apiName) throws Exception;

    public abstract String getColumnNameByEntity(String entityApiName, String fieldApiName) throws Exception;

    public abstract JSONObject getFieldJson(long fieldId) throws Exception;

    public abstract JSONObject getMetaInfo(String apiName) throws Exception;

    public abstract boolean isCustomCheck(Long entityId, String alias, String baseTable) throws Exception;

    public abstract JSONObject getColumnDetails(Object fieldId) throws Exception;

    public abstract Map getFieldDetails(long fieldId) throws Exception;

    public abstract String getDisplayName(String columnApiName, String moduleApiName) throws Exception;

    public abstract String getResourceBuldleString(String key) throws Exception;

    public abstract String getResourceBuldleString(String key, Object[] args) throws Exception;

    public abstract String getUSResourceBuldleString(String key) throws Exception;

    public abstract String getRequestSDBundle(HttpServletRequest request, String key) throws Exception;

    public abstract String getRequestSDBundle(HttpServletRequest request, String key, Object[] args) throws Exception;

    /** The current request's user, else -1. */
    public abstract long getUserId() throws Exception;

    /** Binds the user of the request's key; false when there is none. */
    public abstract boolean reloadCredentials(HttpServletRequest request) throws Exception;

    public abstract String getUserPersonalizedTimeFormat(long userId) throws Exception;

    public abstract String getEmailIDforUserID(String userId) throws Exception;

    public abstract Object getLoginNameFor(long userId) throws Exception;

    /** User id to email, of the users with these emails. */
    public abstract HashMap getUserIDforEmailIDList(Set emails, boolean caseSensitive) throws Exception;

    public abstract Map getUserIDforEmailIDList(Set emails) throws Exception;

    public abstract JSONObject getZROauthCredentials(Object credentialId, boolean withRefreshToken) throws Exception;

    public abstract Object updateZROauthCredentials(ZRConfigurationDefForm form, OauthTokens tokens, String credentialId, boolean quickSetup) throws Exception;

    public abstract void deleteOauthCredentials(Object credentialId) throws Exception;

    /** A system-log row: status 1 error, 2 information; level 4 an unknown action. */
    public abstract void populateAuditLog(String module, String operation, String message, int status, int level) throws Exception;

    public abstract void populateUserAuditLog(String module, String operation, String message, int status, int level) throws Exception;

    public abstract String getMETrackerID() throws Exception;

    /** HOST, PORT, USERNAME and PASSWORD of the proxy. */
    public abstract HashMap getProxyDetails() throws Exception;

    public abstract String removeURLCharacters(String url) throws Exception;

    public abstract Object getResponseObject(HashMap config) throws Exception;

    /** Creates or resumes schedule "<template without Template>_<helpdesk>"; a null start or period keeps the schedule's, else the template's. */
    public abstract void resumeTask(String template, String startTime, Long period, String unit) throws Exception;

    public abstract void suspendTask(String template) throws Exception;

    public abstract boolean isScheduleEnabled(String schedule) throws Exception;

    public abstract long getLastExecutionTimeOfTask(String schedule) throws Exception;

    public abstract String getNextScheduleTime(String schedule) throws Exception;

    public abstract void resetCurrentHelpdeskMetainfo() throws Exception;

    public abstract void populateModuleAdditionalFields(String module) throws Exception;
}
