package com.calvodex.zrmeinteg.modeler;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The reports workspace's tables as modelled from the integrated modules: their queries, the
 * workspace copy and the count of calls to the reports server.
 */
public class TableModeler {

    /** Calls to the reports server allowed in one day. */
    private static final int API_CALLS_PER_DAY = 10000;
    private static final TableModeler INSTANCE = new TableModeler();

    private long zrModulesXMLLastModifiedTime;
    private int apiCallsDay;
    private int apiCalls;

    public static TableModeler getInstance() {
        return INSTANCE;
    }

    /** API modules by id; none is integrated. */
    public Map<String, Long> getApiModulesWithId() {
        return new HashMap<>();
    }

    public ArrayList<String> getApiModules() {
        return new ArrayList<>(getApiModulesWithId().keySet());
    }

    public String getModuleName(Long moduleId) {
        return (String) getZRIntegModulesKeyWithModuleID().get(moduleId);
    }

    /** Module id to module name. */
    public HashMap getZRIntegModulesKeyWithModuleID() {
        HashMap byId = new HashMap();
        DataModeler.getIntegModules().forEach((name, id) -> byId.put(id, name));
        return byId;
    }

    /** Module name to its reports time column; no module has one until a module file is read. */
    public HashMap getSyncTimeModuleList() {
        return new HashMap();
    }

    public List getZRMEModuleAndSubModules(String module, String pkAlias) {
        return new ArrayList();
    }

    /** Copies the configured workspace on the reports server; the new workspace's id. */
    public String copyDatabase(HashMap config) throws Exception {
        ReportClient client = ReportClientWrapper.getInstance().getReportClient();
        HashMap copy = new HashMap();
        copy.put("ZOHO_DATABASE_NAME", config.get("ZRDatabaseName"));
        Object id = client.copyDatabase(client.getURI((String) config.get("EmailID"), (String) config.get("ZRDatabaseName")), copy);
        return id == null ? null : id.toString();
    }

    public String createBlankDatabaseAndCopyOnlyAllowedModules(HashMap config) throws Exception {
        return copyDatabase(config);
    }

    public void resetZRModulesXMLLastModifiedTime(long time) {
        zrModulesXMLLastModifiedTime = time;
    }

    /** Models the integrated modules' tables; none is integrated. */
    public void startModeling(boolean full) {
    }

    public void copyTableWithViews(List modules, String releaseTag, boolean nonAppTables) throws IntegrationException {
    }

    public void writeNewXMLIntoWorkingXML(String path) {
    }

    /** Counts a call to the reports server; past the day's allowance it refuses. */
    public synchronized void checkApiCallsCount() {
        int today = java.time.LocalDate.now().getDayOfYear();
        if (today != apiCallsDay) {
            apiCallsDay = today;
            apiCalls = 0;
        }
        if (++apiCalls > API_CALLS_PER_DAY) {
            throw new IllegalStateException("The reports server's calls of the day are used up");
        }
    }

    public String getSyncQuery(String module, long fromDate, boolean initial) {
        return new QueryGenerator(module).getSelectQuery().toString();
    }

    public String getRegularSyncQuery(String module, long moduleId, SelectQuery pendingPkQuery, Long operationTime) {
        return new QueryGenerator(module).getSelectQuery().toString();
    }

    /** The reports type of a help-desk field type. */
    public String getZRDataType(String type) {
        return type != null && type.toLowerCase().contains("date") ? "DATE" : type != null && type.toLowerCase().matches(".*(numeric|integer|decimal|number).*") ? "NUMBER" : "PLAIN";
    }
}
