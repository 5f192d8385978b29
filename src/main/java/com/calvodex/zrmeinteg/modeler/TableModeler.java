package com.calvodex.zrmeinteg.modeler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.recorder.DataRecorder;
import com.calvodex.zrmeinteg.sync.DataSyncer;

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

    /** Module name to its reports time column: the created time of its base table, where it has one. */
    public HashMap getSyncTimeModuleList() {
        HashMap timeColumns = new HashMap();
        for (Object module : DataModeler.getIntegModules().keySet()) {
            ModuleDetails details = AQBManager.getInstance().getModuleDetails((String) module);
            TableDetails base = details == null ? null : details.tableDetails.get(details.baseTable);
            if (base != null && base.createdTime != null) {
                timeColumns.put(module, base.createdTime);
            }
        }
        return timeColumns;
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

    /** Gives each integrated module its query in the helpdesk's queries file. */
    public void startModeling(boolean full) throws Exception {
        ZRMEFrameWorkHandler handler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        DataSyncer.getInstance().updateInDatabaseQueriesXML(handler.getESMDir(handler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH));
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

    /** The module's rows created since the date (all of them for 0), its columns registered as the upload's header. */
    public String getSyncQuery(String module, long fromDate, boolean initial) throws Exception {
        QueryGenerator generator = new QueryGenerator(module);
        TableDetails base = baseTable(module);
        if (fromDate != 0 && base.createdTime != null) {
            generator.addCriteria(new Compare(base.createdTime, fromDate, QueryConstants.GREATER_EQUAL));
        }
        return sql(module, generator.getSelectQuery());
    }

    /** The module's rows whose keys are pending (or refer to pending ids), its columns registered as the upload's header. */
    public String getRegularSyncQuery(String module, long moduleId, SelectQuery pendingPkQuery, Long operationTime) throws Exception {
        SelectQuery query = new QueryGenerator(module).getSelectQuery();
        String[] key = AQBManager.getInstance().getBaseTabeAndPkColumn(module).split("\\.");
        Column pk = Column.getColumn(key[0], key[1]);
        Criteria criteria = pendingPkQuery == null ? new Criteria(pk, new Object[0], QueryConstants.IN) : new Criteria(pk, new DerivedColumn("PKCOLUMNVALUE", pendingPkQuery), QueryConstants.IN);
        SelectQuery staticIDQuery = DataRecorder.getInstance().subQueryPendingStaticIDRecords(moduleId, false, operationTime);
        if (staticIDQuery != null) {
            criteria = criteria.or(new Criteria(pk, new DerivedColumn(key[1], staticIDQuery), QueryConstants.IN));
        }
        query.setCriteria(criteria);
        return sql(module, query);
    }

    private static String sql(String module, SelectQuery query) throws Exception {
        List header = new ArrayList();
        query.getSelectColumns().forEach(column -> header.add(column.getColumnAlias()));
        DataSyncer.getInstance().addModuleColumns(module, header);
        return RelationalAPI.getInstance().getSelectSQL(query);
    }

    private static TableDetails baseTable(String module) {
        ModuleDetails details = AQBManager.getInstance().getModuleDetails(module);
        return details.tableDetails.get(details.baseTable);
    }

    /** The reports type of a help-desk field type. */
    public String getZRDataType(String type) {
        return type != null && type.toLowerCase().contains("date") ? "DATE" : type != null && type.toLowerCase().matches(".*(numeric|integer|decimal|number).*") ? "NUMBER" : "PLAIN";
    }
}
