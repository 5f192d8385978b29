/*
 * Turns database query results into CSV files in a temp folder and imports each file into a remote
 * reporting workspace through a ReportClient, then records how the run ended.
 * uploadDataToAdvancedAnalytics reads every Query element of an XML file, counts the rows each
 * would return, writes them in pages of CSV_PUSH_LIMIT rows through constructCSVAndGetMaxPk and
 * imports each page, then hands over to checkAndUpdateUploadStatus. apiModulesPush does the same
 * for SelectQuery objects given by the caller, with one file per module and no paging. The methods
 * share tableWithoutData and the failedTables maps. getInstance must run first, because it sets
 * the static collaborators the other methods use.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.AggregateColumn;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.DataModeler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zr.org.apache.commons.csv.CSVPrinter;
import zr.org.apache.commons.csv.CSVStrategy;

public class ZRMEUploadData {
    /**
     * Set together, once, by the first getInstance call. Until then they are null, and every other
     * method here dereferences them.
     */
    private static ZRMEUploadData zrUploadData = null;
    private static ZRMEFrameWorkHandler zrHandler = null;
    private static IntegCommonUtil commonUtil = null;
    private static ConfigurationInterface configInterface = null;
    private static DataSyncer dataSyncer = null;
    /**
     * Starts true. constructCSVAndGetMaxPk sets it to false when it writes a data row, and the
     * upload loops read it to decide whether there is anything to import. They reset it to true
     * after each page or module, so the next file starts out counted as empty.
     */
    private boolean tableWithoutData = true;
    /**
     * Resource-bundle label set at the start of each upload method. It ends up in the audit log
     * text written when a sync succeeds.
     */
    private String uploadType = null;
    /**
     * Maps a table name to the error code of the ServerException its import threw, so a later
     * failure for the same table overwrites the earlier one. uploadDataToAdvancedAnalytics only
     * adds to these maps. apiModulesPush replaces both with new maps. As the instance is kept for
     * reuse, entries stay until that happens.
     */
    private HashMap<String, Integer> failedTables = new HashMap<>();
    private HashMap<String, String> failedTablesCause = new HashMap<>();

    /**
     * Builds the instance lazily and fetches the framework handler, configuration, DataSyncer and
     * common utility only on that first call. Later calls return the same object without touching
     * the collaborators.
     */
    public static ZRMEUploadData getInstance() throws Exception {
        if (zrUploadData == null) {
            zrUploadData = new ZRMEUploadData();
            zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            configInterface = ConfigurationInterface.getInstance();
            dataSyncer = DataSyncer.getInstance();
            commonUtil = IntegCommonUtil.getInstance();
        }
        return zrUploadData;
    }

    /**
     * This method handles uploading of the data configured in the SQL queries XML to the ZR workspace
     *
     * @throws Exception
     */
    public void uploadDataToAdvancedAnalytics() throws Exception {
        //Removing already existing CSV files in the temp folder
        String tempDir = zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.UPLOADTOOL_TEMP_FOLDER_PATH);
        // Deletes the CSV files of earlier runs, so the folder holds only this run's output. Only
        // the folder's direct entries are listed. A delete that throws IOException (for example a
        // non-empty subfolder) is logged and skipped, and the upload goes on.
        if (new File(tempDir).exists()) { //NO I18N
            try (Stream<Path> paths = Files.list(Paths.get(tempDir))) { //NO I18N
                paths.forEach(path -> {
                    try {
                        Files.delete(path);
                    } catch (IOException ex) {
                        ZRLogger.log(Level.INFO, "Failed to delete file:{0} ", path.getFileName());
                        ex.printStackTrace();
                    }
                });
            }
        }
        // Overwritten for each query from its importtype attribute. It tells the paging code
        // whether later pages must switch to APPEND.
        boolean isFullSync = false;
        String databaseServerName = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getActiveDatabase();
        // Uses the initial-sync label unless DataSyncer reports the "Regular" upload type,
        // compared without regard to case.
        uploadType = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync");
        if (dataSyncer.getUploadType() != null && dataSyncer.getUploadType().equalsIgnoreCase("Regular")) {
            uploadType = zrHandler.getResourceBuldleString("sdp.admin.zreports.schedule.sync");
        }
        String reportsXMLDir = zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.UPLOADTOOL_UPLOAD_STATUS_XML_PATH);//No I18N
        NodeList impConfigNodes = null;

        // Import parameters come from the common params file when it exists. If it is missing, the
        // map stays empty and the parse of LINES_TO_SEND below throws.
        Properties impParams = new Properties();
        if (new File(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir() + ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH).exists()) {
            try (InputStream inStream = new FileInputStream(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir() + ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH)) {
                impParams.load(inStream);
            }
        }
        Connection conn = null;
        Statement stmt = null;
        try {
            // Parse failures are logged and rethrown as RuntimeException before any connection is
            // opened, so nothing is uploaded. getElementsByTagName returns every Query element at
            // any depth, in document order, and that order sets the loop index i used in file
            // names.
            Document doc = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH));

            Element rootEl = doc.getDocumentElement();
            impConfigNodes = rootEl.getElementsByTagName("Query");
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception occured while parsing the import options XML.", e);
            throw new RuntimeException("Exception occured while parsing the import options XML.", e);
        }
        HashMap configData = configInterface.getConfiguredValues();
        // EmailID identifies the account when table URIs are built. FromDate from the same map
        // limits the full-sync row count.
        String zUserEmailId = (String) configData.get("EmailID");
        // LINES_TO_SEND must be present and numeric, or Integer.parseInt throws before any query
        // runs. It is passed on as the batch size for importDataInBatches.
        int linesToSend = Integer.parseInt((String) impParams.get("LINES_TO_SEND"));
        JSONObject integrated_ZA = impParams.get("INTEGRATED_ZA") != null ? new JSONObject((String) impParams.get("INTEGRATED_ZA")) : null;
        JSONObject integrated_AP = impParams.get("INTEGRATED_AP") != null ? new JSONObject((String) impParams.get("INTEGRATED_AP")) : null;
        String sleepTime = (String) impParams.get("SLEEP_TIME_PER_API");
        // Seconds to wait per API call. It defaults to 1.0 when SLEEP_TIME_PER_API is not
        // configured.
        double sleepTimePerAPI = sleepTime != null ? Double.parseDouble(sleepTime) : 1.0;
        String successTables = null;
        long sleepTimeBetweenAPIs = getSleepTimeBetweenAPIs(integrated_ZA, integrated_AP, sleepTimePerAPI, zUserEmailId);
        // Passed only to deleteData, not to the imports.
        HashMap config = new HashMap<String, String>();
        config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
        try {
            // One connection serves all queries. The statement is closed and created again for
            // each query; closeQuietly is given null on the first pass.
            conn = DBUtilities.getInstance().getConnection("Advanced Analytics Import");
            for (int i = 0; i < impConfigNodes.getLength(); i++) {
                DBUtilities.closeQuietly(stmt);
                stmt = conn.createStatement();
                Node node = impConfigNodes.item(i);
                Element impConfigEl = (Element) node;
                // The SQL text is taken from the Query element's first child node, so the query
                // text must come directly after the opening tag.
                Node queryNode = impConfigEl.getFirstChild();
                String query = queryNode.getNodeValue().trim();
                String dbNameFromXML = impConfigEl.getAttribute("workspacename");
                String tableNameFromXML = impConfigEl.getAttribute("tablename");
                // Workspace name is taken from workspacename, then zohoreports_workspace, then
                // dbname, whichever is first non-empty. Table name is taken from tablename, then
                // zohoreports_tablename. The table name also keys the module lookup, the
                // DataSyncer clear list and the CSV header columns.
                String dbName = (dbNameFromXML != null && !dbNameFromXML.equalsIgnoreCase("")) ? dbNameFromXML : impConfigEl.getAttribute("zohoreports_workspace");
                if (dbName == null || dbName.isEmpty()) {
                    dbName = impConfigEl.getAttribute("dbname");
                }
                String tableName = (tableNameFromXML != null && !tableNameFromXML.equalsIgnoreCase("")) ? tableNameFromXML : impConfigEl.getAttribute("zohoreports_tablename");
                ModuleDetails module = AQBManager.getInstance().getModuleDetails(tableName);
                TableDetails baseTable = module.tableDetails.get(module.baseTable);
                Map tableDetails = baseTable.otherDetails;
                // pkColumn alias of the module's base table. It is what the count queries
                // aggregate on, and the CSV match key when the table has uniqueColumns.
                String pkAlias=(String)tableDetails.get("pkColumn");
                // Page size in rows. It must be present and non-zero, because the page count below
                // divides by it.
                int csvPushLimit = Integer.parseInt((String) impParams.get("CSV_PUSH_LIMIT"));
                // First primary-key column of the base table, used to ORDER BY when paging. For a
                // multi-select table, the parent module's base-table key is used instead.
                String pkColumnName = (String) MetaDataUtil.getTableDefinitionByName(module.baseTable).getPrimaryKey().getColumnList().get(0);
                if(module.tableDetails.get(module.baseTable).isMultiSelectTable){
                    String baseTableName = AQBManager.getInstance().getModuleDetails((String) module.tableDetails.get(module.baseTable).otherDetails.get("parentModule")).baseTable;
                    pkColumnName = (String) MetaDataUtil.getTableDefinitionByName(baseTableName).getPrimaryKey().getColumnList().get(0);
                }

                String importType = impConfigEl.getAttribute("importtype");
                long dataCount = 0;
                // Full sync: counts what the whole query would send. Multi-select tables use
                // DISTINCT_COUNT, so each key value is counted once however many rows it has.
                // Others use a plain COUNT.
                if (importType.equals("TRUNCATEADD")) {
                    isFullSync = true;
                    QueryGenerator queryGenerator = new QueryGenerator(tableName);
                    List<AggregateColumn> aggregateColumns= new ArrayList<>();
                    if(module.tableDetails.get(module.baseTable).isMultiSelectTable) {
                        aggregateColumns.add(new AggregateColumn(pkAlias, "DISTINCT_COUNT"));
                    }else {
                        aggregateColumns.add(new AggregateColumn(pkAlias, "COUNT"));
                    }
                    queryGenerator.addAggregateFields(aggregateColumns);
                    queryGenerator.addFields(new String[]{pkAlias});
                    SelectQuery countSq = null;
                    // Only modules with a createdTime column are limited to records created on or
                    // after the configured FromDate. Others are counted in full.
                    if (tableDetails.get("createdTime") != null) {
                        // created time greater than or equal to the configured from date
                        Compare criteria= new Compare((String)tableDetails.get("createdTime"), configData.get("FromDate"), QueryConstants.GREATER_EQUAL);
                        queryGenerator.addCriteria(criteria);
                        countSq = queryGenerator.getSelectQuery();
                    } else {
                        countSq = queryGenerator.getSelectQuery();
                    }

                    /*
                    Applying the selected helpdesk criteria
                     to the count query
                    */
                    MDHSettings.getInstance().updateHelpdeskCriteria(countSq);
                    // Reads the single count value from the first column of the result.
                    dataCount = DButilities.getInstance().executeAndGetCountFromDB(countSq, 1);
                } else {
                    // Incremental sync: the regular-sync query and the optional static-ID query
                    // come from DataSyncer's clear list. It must hold an entry for this table
                    // name.
                    isFullSync = false;
                    SelectQuery selectQuery = ((Map<String, SelectQuery>) dataSyncer.getClearList().get(tableName)).get("REGULARSYNCQUERY");
                    SelectQuery staticIDQuery = ((Map<String, SelectQuery>) dataSyncer.getClearList().get(tableName)).get("STATICIDQUERY");
                    // When a static-ID query exists, the count is the number of distinct key
                    // values that appear in either subquery. The IN criteria are joined by OR, so
                    // the two sets are united.
                    if(staticIDQuery != null){
                        QueryGenerator queryGenerator = new QueryGenerator(tableName);
                        List<AggregateColumn> aggregateColumns= new ArrayList<>();
                        aggregateColumns.add(new AggregateColumn(pkAlias, "DISTINCT_COUNT"));
                        queryGenerator.addAggregateFields(aggregateColumns);
                        queryGenerator.addFields(new String[]{pkAlias});
                        SelectQuery countSq=queryGenerator.getSelectQuery();
                        String criTableName=null;
                        String criColumnName=null;
                        if(module.tableDetails.get(module.baseTable).isMultiSelectTable){
                            criTableName=AQBManager.getInstance().getModuleDetails((String) module.tableDetails.get(module.baseTable).otherDetails.get("parentModule")).baseTable;
                            criColumnName=(String) MetaDataUtil.getTableDefinitionByName(criTableName).getPrimaryKey().getColumnList().get(0);
                        }else{
                            // getBaseTabeAndPkColumn returns "table.column", and the split gives
                            // the table and the column separately.
                            String cri[]=AQBManager.getInstance().getBaseTabeAndPkColumn(tableName).split("\\.");
                            criTableName=cri[0];
                            criColumnName=cri[1];
                        }
                        DerivedColumn pendingDerviedcolumn=new DerivedColumn("PKCOLUMNVALUE",selectQuery);
                        DerivedColumn staticSubQueryDerviedcolumn=new DerivedColumn(criColumnName,staticIDQuery);
                        // IN comparison against the sub queries
                        Criteria cri=new Criteria(new Column(criTableName,criColumnName), pendingDerviedcolumn, QueryConstants.IN);
                        cri=cri.or(new Criteria(new Column(criTableName,criColumnName), staticSubQueryDerviedcolumn, QueryConstants.IN));
                        countSq.setCriteria(cri);
                        MDHSettings.getInstance().updateHelpdeskCriteria(countSq);
                        dataCount = DButilities.getInstance().executeAndGetCountFromDB(countSq, 1);
                    }else{
                        // Without a static-ID query, the rows of the pending-records table are
                        // counted under the regular-sync query's criteria.
                        // PendingUniquePKModuleRecords is used when the base table has a unique
                        // key, PendingUploadRecords otherwise.
                        SelectQuery countSq = new SelectQueryImpl(new Table(baseTable.isUniquePK ? "PendingUniquePKModuleRecords" : "PendingUploadRecords"));
                        countSq.addSelectColumn(new Column(baseTable.isUniquePK ? "PendingUniquePKModuleRecords" : "PendingUploadRecords", "RECORDID").count());
                        countSq.setCriteria(selectQuery.getCriteria());
                        /*
                        Applying the selected helpdesk criteria
                         to the count query
                        */
                        MDHSettings.getInstance().updateHelpdeskCriteria(countSq);

                        dataCount = DButilities.getInstance().executeAndGetCountFromDB(countSq, 1);
                    }
                }

                // Every character other than letters, digits, underscore and hyphen becomes a
                // hyphen. The query index is appended so two queries on one table don't share
                // files. For example, "Request Details" at index 3, page 2, gives
                // Request-Details_3_2.csv.
                String fileAliasName = tableName.replaceAll("[^a-zA-Z0-9_-]", "-");
                fileAliasName = fileAliasName+"_"+i;
                // Ceiling of dataCount / csvPushLimit. With a limit of 1000, 2500 rows give 2 + 1
                // = 3 pages, 2000 rows give 2, and 0 rows give 0, so the loop is skipped and the
                // case is handled after it.
                int iterateCount = (int) (Math.floorDiv(dataCount, csvPushLimit) + ((dataCount % csvPushLimit) == 0 ? 0 : 1));
                for (int itr = 1; itr <= iterateCount; itr++) {
                    String matchCols = impConfigEl.getAttribute("matchingcols");
                    String htmlfields = impConfigEl.getAttribute("htmlField");
                    // Non-greedy, so each tag is matched on its own and the text between tags is
                    // kept.
                    Pattern HTMLTagPattern = Pattern.compile("<.*?>");
                    String skipTop = impConfigEl.getAttribute("skiptop");
                    String selCols = impConfigEl.getAttribute("selectcols");
                    String batchImport = impConfigEl.getAttribute("batchimport");
                    if (matchCols != null && !matchCols.equals("")) {
                        impParams.put("ZOHO_MATCHING_COLUMNS", matchCols);
                    }
                    if (selCols != null) {
                        impParams.put("ZOHO_SELECTED_COLUMNS", selCols);
                    }
                    if (skipTop != null) {
                        impParams.put("ZOHO_SKIPTOP", skipTop);
                    }
                    // These values are set on every page, whatever the configuration file holds,
                    // except delimiter and quoting, which get defaults only when absent.
                    impParams.put("ZOHO_AUTO_IDENTIFY", "false");
                    if (impParams.get("ZOHO_DELIMITER") == null) {
                        impParams.put("ZOHO_DELIMITER", 0);
                    }

                    if (impParams.get("ZOHO_QUOTED") == null) {
                        impParams.put("ZOHO_QUOTED", 2);
                    }
                    impParams.put("ZOHO_UPLOADTOOL", "true");
                    impParams.put("ZOHO_COMMENTCHAR", String.valueOf('\0'));

                    String fileName = (tempDir + "/" + fileAliasName+"_"+itr + ".csv");
                    createFileIfNotPresent(fileName);
                    File file = new File(fileName);
                    // Not closed here. constructCSVAndGetMaxPk closes it in its finally block,
                    // even when it fails.
                    Writer fw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                    // Only the first page of a full sync keeps TRUNCATEADD. Every later page
                    // switches to APPEND so it adds to the rows sent by the earlier pages.
                    // isFullSync is set for each query, so an incremental query keeps its own
                    // import type on every page.
                    if (isFullSync == true && itr != 1) {
                        importType = "APPEND";
                    }
                    String tmpQuery = query;
                    // A single page runs the configured query as it is. Several pages add ORDER BY
                    // and a row window. Multi-select tables pass the parent module, so the ORDER
                    // BY table matches pkColumnName.
                    if(iterateCount!=1){
                        tmpQuery= getSelectqueryWithlimit(tmpQuery,csvPushLimit,pkColumnName,databaseServerName,isFullSync,module.tableDetails.get(module.baseTable).isMultiSelectTable? AQBManager.getInstance().getModuleDetails((String) module.tableDetails.get(module.baseTable).otherDetails.get("parentModule"))  : module,itr);
                    }
                    //Constructing CSV by referring ResultSet
                    constructCSVAndGetMaxPk(stmt, tmpQuery, fw, htmlfields, HTMLTagPattern, dataSyncer.getModuleColumns(tableName),tableDetails.get("uniqueColumns")==null?matchCols:pkAlias); //constructCSV and get maxNo of primary keys
                    // Uploading CSV File through ZR Java-Client
                    ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
                    String tableURI = reportClient.getURI(zUserEmailId, dbName, tableName); //No nI18N
                    // Existing rows are deleted up front only for a one-page TRUNCATEADD, and only
                    // unless both the module and its parent are enabled in DataModeler. With
                    // several pages, the first page's TRUNCATEADD import type carries the
                    // truncation.
                    if (iterateCount == 1 && importType.equals("TRUNCATEADD")) {
                        if(!DataModeler.isModuleEnabled(tableName) || !DataModeler.getInstance().isParentModuleEnabled(tableName)) {
                            reportClient.deleteData(tableURI, null, config);
                        }
                    }
                    // Copies the parameters and keeps only the keys listed in
                    // WANTED_PARAMS_FOR_API. The import timezone is dropped as well when isZROP is
                    // true.
                    HashMap params = new HashMap(impParams);
                    Set wantedParams = ZRMEHandlerConstant.WANTED_PARAMS_FOR_API;
                    for (Object key : impParams.keySet()) {
                        if (!wantedParams.contains(key)) {
                            params.remove(key);
                        }
                    }
                    if (configInterface.isZROP() && wantedParams.contains("ZOHO_IMPORT_TIMEZONE")) {
                        params.remove("ZOHO_IMPORT_TIMEZONE");
                    }
                    // Imports only if the page got at least one data row. A ServerException
                    // records the table's code and message, ends this table's remaining pages and
                    // moves on to the next query without marking it successful. Any other
                    // exception reaches the outer catch and stops the whole run.
                    if (!tableWithoutData) {
                        try {
                            reportClient.importDataInBatches(tableURI, importType, file.getAbsoluteFile(), params, linesToSend, sleepTimeBetweenAPIs);
                            // A table counts as successful only after its last page is imported,
                            // so a failure on a middle page keeps it out of the list.
                            if(iterateCount==itr){
                                successTables = successTables != null ? (successTables + "," + tableName) : tableName;
                            }
                        } catch (ServerException e) {
                            failedTables.put(tableName, e.getErrorCode());
                            failedTablesCause.put(tableName, e.getMessage());
                            tableWithoutData = true;
                            break;
                        }
                    } else {
                        //If the earlier pages of data were processed without issue and the current page
                        //doesnt have data, then the operation will also be cosidered as success.
                        if(iterateCount==itr){
                            successTables = successTables != null ? (successTables + "," + tableName) : tableName;
                        }
                    }
                    // Reset so the next page is counted as empty until constructCSVAndGetMaxPk
                    // writes a row.
                    tableWithoutData = true;
                }
                // A table with no rows to send counts as successful, with no CSV written and no
                // import made.
                if(iterateCount==0){
                    successTables = successTables != null ? (successTables + "," + tableName) : tableName;
                    tableWithoutData = true;
                }
            }
        } catch (Exception ex) {
            ZRLogger.log(Level.INFO, "Exception occured while advanced analytics data upload", ex);
            throw ex;
        } finally {
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);

        }

        // Runs after every query has been tried. The status check decides from failedTables alone.
        logImportSucceededTables(successTables);
        checkAndUpdateUploadStatus();

    }

    private void checkAndUpdateUploadStatus() throws Exception {
        HashMap clearList = dataSyncer.getClearList();
        // A null clear list marks an initial upload. Any clear list, even an empty one, marks a
        // regular sync.
        boolean isInitialDataUpload = clearList != null?Boolean.FALSE:Boolean.TRUE;
        if (failedTables != null && failedTables.size() > 0) {
            logFailedTablesWithReason();
            String productName = zrHandler.getResourceBuldleString(ServiceDeskUtil.getInstance().isAssetBuild()?"sdp.common.assetexplorer":"sdp.common.servicedesk"); //NO I18N
            // stopUploadActivities is called once for each failed table, with a message chosen by
            // that table's error code.
            for (Map.Entry<String, Integer> entry : failedTables.entrySet()) {
                String errorCode = String.valueOf(entry.getValue());
                String errorCase = failedTablesCause.get(entry.getKey());
                if ("100001".equalsIgnoreCase(errorCode)) { //network connection failed
                    // ReAttempt_Minutes is parsed as an int and turned into milliseconds. For
                    // example, 5 gives 5 * 60 * 1000 = 300000 ms, and this thread waits that long
                    // before stopping the upload.
                    int time = Integer.parseInt(ConfigurationInterface.getConfigDetails("ReAttempt_Minutes"));
                    Thread.sleep(time * 60 * 1000); // re-attempting sync after "time" minutes
                    String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.sync.failed.networkconnection.notification.message", new Object[]{ZRMEHandlerConstant.report_server_product_name, productName});
                    String errorMessage = "The data has not been completely synced in Zoho Analytics as network connection might has failed.";
                    dataSyncer.stopUploadActivities(isInitialDataUpload , keymessage, errorMessage, errorCode, errorCase);
                } else if ("6001".equalsIgnoreCase(errorCode)) {
                    String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.dblimit.reached.notification.message", new Object[]{ZRMEHandlerConstant.report_server_product_name});
                    String errorMessage = "Zoho Analytics DB rows have exceeded the maximum limit, hence you cannot add new rows into your database.<br> Kindly Upgrade your plan so that to add more rows of data.";
                    dataSyncer.stopUploadActivities(isInitialDataUpload , keymessage, errorMessage, errorCode, errorCase);
                } else {
                    String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.unknown.error.notification.message", new Object[]{ZRMEHandlerConstant.report_server_product_name});
                    String errorMessage = "Data Synchronization is failed, data have not been completely synced in Zoho Analytics due to an unknown error.";
                    dataSyncer.stopUploadActivities(isInitialDataUpload , keymessage, errorMessage, errorCode, errorCase);
                }
            }
        } else {
            // On successful upload, the processed records are cleared (regular sync)
            // or the initial sync is marked as completed
            dataSyncer.updateLastSuccSynctime(commonUtil.getCurrentTime());
            // The schedule name carries the current helpdesk ID, so each helpdesk gets its own
            // upload schedule. It is started again only if it isn't enabled.
            if (!zrHandler.isScheduleEnabled("ZRScheduleDataUploader_" + zrHandler.getCurrentHelpdeskID())) {
                dataSyncer.reIinitiateSyncSchedule();
            }
            // A regular sync clears the records it just processed. An initial upload instead marks
            // initial sync as done and mails a notification, whose text differs when isZROP is
            // true.
            if (!isInitialDataUpload) {
                dataSyncer.clearProcessedRecords(clearList);
            } else {
                dataSyncer.updateInitialSyncStatus("true");
                String title = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatapopulation.success.notification.message.subject");
                String description = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatapopulation.success.notification.message.description");
                if (configInterface.isZROP()) {
                    title = zrHandler.getResourceBuldleString("sdp.admin.mereports.initialdatapopulation.success.notification.message.subject");
                    description = zrHandler.getResourceBuldleString("sdp.admin.mereports.initialdatapopulation.success.notification.message.description");
                }
                IntegCommonUtil.getInstance().sendZRMailNotification(title, description);
            }
            dataSyncer.updateSyncStatus("Success");
            dataSyncer.setZRToolRunningStatus("Success");
            zrHandler.populateAuditLog("ZAnalytics", "ZAnalytics_Integ", uploadType + " data sync is Completed", 2, 4);
            // Failures while refreshing plan info are only logged. The success status written
            // above stays as it is.
            try {
                ZRConfigurator.getInstance().fetchAndUpdateZRPlanInfo();
            } catch (ServerException se) {
                ZRLogger.log(Level.INFO, "Exception in fectching the zoho reports plan info from reports.zoho.com, check the zoho reports credentials", se);
            } catch (UnknownHostException uhe) {
                ZRLogger.log(Level.INFO, "There is a problem with your internet connection, please try again later.", uhe);
            } catch (Exception e) {
                ZRLogger.log(Level.INFO, "Exception in connecting reports.zoho.com, please check the configuration details and network connection", e);
            }
            // The retention-policy schedule for this helpdesk is created only when it isn't
            // already enabled.
            if (!zrHandler.isScheduleEnabled("ZRCleanUpSchedule_" + zrHandler.getCurrentHelpdeskID())) {
                configInterface.scheduleTheRetentionPolicy(null);
            }
        }

    }

    /**
     * Writes one CSV from the query and returns the largest pkColumn value seen. Exceptions while
     * querying or writing are logged and rethrown, so a partial CSV is never uploaded.
     */
    private long constructCSVAndGetMaxPk(Statement stmt, String query, Writer fw, String htmlField, Pattern htmlPattern, List<String> cols, String pkColumn) throws Exception {
        List htmlFields = null;
        if (htmlField != null) {
            // Field names are separated by the literal text two single quotes, comma, two single
            // quotes. For example, a'',''b gives the list [a, b]. A null htmlField, as
            // apiModulesPush passes, turns HTML handling off.
            htmlFields = Arrays.asList(htmlField.split("'',''"));
        }
        long maxNo = 0;
        ResultSet rs = null;
        CSVPrinter writer = new CSVPrinter(fw);

        // Comma delimiter, double-quote quoting and NUL as the comment character. This matches the
        // ZOHO_COMMENTCHAR sent with the import.
        CSVStrategy strategy = new CSVStrategy(',', '"', '\0');
        writer.setStrategy(strategy);
        String emptyForNull = "";
        boolean convertNewLineToSpace = true;
        try {
            rs = stmt.executeQuery(query);
            ZRLogger.log(Level.INFO, "\n {0} :: Query Executed... Generating CSV File...\n", new Timestamp(System.currentTimeMillis()).toString()); // NO I18N
            //writing the column headers
            ResultSetMetaData metaData = rs.getMetaData();
            int colCount = metaData.getColumnCount();
            // Sized colCount + 1, so JDBC's 1-based column indexes can be used directly. Slot 0
            // stays unused.
            Integer colTypes[] = new Integer[colCount + 1];
            for (int c = 1; c <= colCount; c++) {
                String colName = metaData.getColumnLabel(c);
                colTypes[c] = metaData.getColumnType(c);
                // The header label from the metadata is replaced by cols at the same position.
                // cols must list at least colCount names, in the query's column order, or get
                // throws.
                colName = cols.get(c - 1);
                writer.print(colName);
            }
            writer.println();
            // Used for TIMESTAMP and DATE columns, giving values like 05/11/2023 14:30:00 with day
            // first.
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            while (rs.next()) {
                // Set false on the first row. A query that returns nothing leaves the caller's
                // flag true, and the caller then skips the import.
                tableWithoutData = false;
                for (int i = 1; i <= colCount; i++) {
                    int type = colTypes[i];
                    // A null VARCHAR becomes an empty field. CR and LF become spaces, so each
                    // record stays on one CSV line.
                    if (type == java.sql.Types.VARCHAR) {
                        String s = rs.getString(i);
                        if (s == null) {
                            s = emptyForNull;
                        }

                        if (convertNewLineToSpace) {
                            s = s.replaceAll("\r", " ").replaceAll("\n", " ");
                        }

                        writer.print(s);

                    } else if (type == java.sql.Types.TIMESTAMP) {
                        Timestamp t = rs.getTimestamp(i);
                        String formattedDate = t == null ? "" : df.format(t);
                        writer.print(formattedDate);
                    } else if (type == java.sql.Types.DATE) {
                        Date t = rs.getDate(i);
                        String formattedDate = t == null ? "" : df.format(t);
                        writer.print(formattedDate);
                    } else if (type == java.sql.Types.CLOB) {
                        // The CLOB is read with readLine, which drops line terminators, so its
                        // lines are joined with no separator. A null CLOB becomes an empty field.
                        Clob clob = rs.getClob(i);
                        if (clob == null) {
                            writer.print(emptyForNull);
                        } else {
                            BufferedReader br = null;
                            try {
                                Reader read = clob.getCharacterStream();
                                br = new BufferedReader(read);
                                String line = null;
                                StringBuilder sb = new StringBuilder();

                                while ((line = br.readLine()) != null) {
                                    if (convertNewLineToSpace) {
                                        line = line.replaceAll("\r", " ").replaceAll("\n", " ");
                                    }
                                    sb.append(line);
                                }
                                writer.print(sb.toString());
                            } finally {
                                if (br != null) {
                                    br.close();
                                }
                            }
                        }
                    } else {
                        // All other types are written with toString, for example numbers. Null
                        // becomes an empty field and line breaks become spaces.
                        Object obj = rs.getObject(i);

                        // The primary key column is matched by label. Its value must be a non-null
                        // Long, because it is cast and unboxed here. Any exception goes to the
                        // catch below, which ends CSV generation and rethrows it.
                        if (pkColumn.equals(metaData.getColumnLabel(i)) && maxNo < (Long) obj) {
                            maxNo = (Long) obj;
                        }

                        String objAsStr = (obj == null) ? emptyForNull : obj.toString();

                        if (convertNewLineToSpace) {
                            objAsStr = objAsStr.replaceAll("\r", " ").replaceAll("\n", " ");
                        }
                        // For configured HTML fields, br tags become newlines after the newline
                        // stripping above, so those breaks stay in the value. All other tags are
                        // then removed, the text is trimmed and HTML 3 entities are unescaped. For
                        // example, "a<br/>b &amp; c" becomes "a", a newline, then "b & c".
                        if (htmlFields != null && htmlFields.contains(metaData.getColumnLabel(i))) {
                            objAsStr = objAsStr.replaceAll("<br.*?>", "\n");
                            objAsStr = StringEscapeUtils.unescapeHtml3(htmlPattern.matcher(objAsStr).replaceAll("").trim());
                        }
                        writer.print(objAsStr);
                    }
                }
                writer.println();
            }
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception in fetching data from db server\n", e);
            throw e;
        } finally {
            try {
                if (rs != null) {//No I18N
                    rs.close(); //No I18N
                }
            } catch (Exception ex) {

            }
            try {
                fw.close();//No I18N
            } catch (Exception ex) {

            }
        }
        // Stays 0 when no rows come back or no non-null key value is larger.
        return maxNo;
    }
        /**
         * This method add limit query to original query based on iteration and limit row count based on database type
         */
        public String getSelectqueryWithlimit(String query,long csvPushLimit,String pkColumnName,String databaseServerName,boolean isFullSync,ModuleDetails module,int count){
            if(databaseServerName.equals("postgres")){
                query=query+" order by "+module.baseTable+"."+pkColumnName+" LIMIT "+csvPushLimit+" OFFSET "+((count-1)*csvPushLimit);
            }else if(databaseServerName.equals("mssql")){
                query=query+" order by "+module.baseTable+"."+pkColumnName+" OFFSET "+(csvPushLimit*(count-1))+" ROWS FETCH NEXT "+csvPushLimit+" ROWS ONLY";
            }
            return query;
        }


        /**
         * Looks up the user first in INTEGRATED_ZA, then in INTEGRATED_AP. If found, the entry's
         * JSON array length times sleepTime gives the delay in milliseconds. For example, 3
         * entries at 1.5 s give 4500 ms. Otherwise, or when parsing fails, which is only logged,
         * the delay is sleepTime * 1000, which is 1000 ms for the default.
         */
        private static long getSleepTimeBetweenAPIs (JSONObject integrated_ZA, JSONObject
        integrated_AP,double sleepTime, String userName){
            try {
                if (integrated_ZA != null && integrated_ZA.has(userName)) {
                    return (long) (new JSONArray(integrated_ZA.get(userName).toString()).length() * sleepTime * 1000);
                } else if (integrated_AP != null && integrated_AP.has(userName)) {
                    return (long) (new JSONArray(integrated_AP.get(userName).toString()).length() * sleepTime * 1000);
                }
            } catch (Exception e) {
                ZRLogger.log(Level.INFO, "Exception in setting sleep time.Error is :: {0}", e.getMessage());
            }
            return (long) (sleepTime * 1000);
        }

        /**
         * Only creates the parent folders, and ignores the result of mkdirs. The file itself is
         * created later when FileOutputStream opens it.
         */
        private static void createFileIfNotPresent (String fileName) throws Exception {
            File f = new File(fileName);
            if (f.getParentFile().exists() != true) {
                f.getParentFile().mkdirs(); //folder structure
            }
        }

        /**
         * This method logs successfully imported TABLEs in zoho reports
         *
         * @param successTables Database TABLEs of Application
         */
        private void logImportSucceededTables (String successTables) {
            // successTables is a comma-separated list of table names, or null when none succeeded.
            ZRLogger.log(Level.INFO, " these tables are pushed: {0}", successTables);
        }

        /**
         * This method logs the TABLEs for which the importing has failed with the reason.
         *
         * @throws Exception
         */
        private void logFailedTablesWithReason ()throws Exception {
            // Writes one block per failed table, with its error code and the server message stored
            // in failedTablesCause.
            ZRLogger.log(Level.INFO,
                    "\n***********************DATA UPLOAD FAILED TABLES*************************");
            for (Map.Entry<String, Integer> entry : failedTables.entrySet()) {
                String message = "\n\nTable Name : " + String.valueOf(entry.getKey()) + "\nErrorCode : " + String.valueOf(entry.getValue()) + "\nReason : " + failedTablesCause.get(entry.getKey());
                ZRLogger.log(Level.INFO, message);
            }
        }

    /**
     * For each module, runs the caller's SelectQuery, writes one CSV and imports it with the
     * caller's importType. There is no row count, paging or delete, and the workspace comes from
     * ZRDatabaseName in the configuration. A ServerException is recorded and the loop goes on to
     * the next module. Failures are kept only in failedTables, because no status update runs here.
     */
    public void apiModulesPush(ArrayList<String> apiModules, String importType, HashMap apiModulesQuery,HashMap pkColumns) throws Exception{
        // Fresh maps, so only this call's failures are kept.
        failedTables = new HashMap<>();
            failedTablesCause = new HashMap<>();
        uploadType = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync");
        if (dataSyncer.getUploadType() != null && dataSyncer.getUploadType().equalsIgnoreCase("Regular")) {
            uploadType = zrHandler.getResourceBuldleString("sdp.admin.zreports.schedule.sync");
        }
        String tempDir=zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.UPLOADTOOL_TEMP_FOLDER_PATH);
        Properties impParams = new Properties();
        if (new File(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir() + ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH).exists()) {
            try (InputStream inStream = new FileInputStream(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir() + ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH)) {
                impParams.load(inStream);
            }
        }
        HashMap configData = configInterface.getConfiguredValues();
        String zUserEmailId = (String) configData.get("EmailID");
        int linesToSend = Integer.parseInt((String) impParams.get("LINES_TO_SEND"));
        JSONObject integrated_ZA = impParams.get("INTEGRATED_ZA") != null ? new JSONObject((String) impParams.get("INTEGRATED_ZA")) : null;
        JSONObject integrated_AP = impParams.get("INTEGRATED_AP") != null ? new JSONObject((String) impParams.get("INTEGRATED_AP")) : null;
        String sleepTime = (String) impParams.get("SLEEP_TIME_PER_API");
        double sleepTimePerAPI = sleepTime != null ? Double.parseDouble(sleepTime) : 1.0;
        String successTables = null;
        long sleepTimeBetweenAPIs = getSleepTimeBetweenAPIs(integrated_ZA, integrated_AP, sleepTimePerAPI, zUserEmailId);
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = DBUtilities.getInstance().getConnection("Advanced Analytics Import");
            for (int i = 0; i < apiModules.size(); i++) {
                DBUtilities.closeQuietly(stmt);
                stmt = conn.createStatement();
                String tableName=apiModules.get(i);
                String dbName = (String) configData.get("ZRDatabaseName");
                String matchCols = (String)pkColumns.get(tableName);
                // Fixed to empty strings, so the null checks below always pass and these keys are
                // always put.
                String skipTop = "";
                String selCols = "";
                String batchImport = "";
                if (matchCols != null && !matchCols.equals("")) {
                    impParams.put("ZOHO_MATCHING_COLUMNS", matchCols);
                }
                if (selCols != null) {
                    impParams.put("ZOHO_SELECTED_COLUMNS", selCols);
                }
                if (skipTop != null) {
                    impParams.put("ZOHO_SKIPTOP", skipTop);
                }
                impParams.put("ZOHO_AUTO_IDENTIFY", "false");
                if (impParams.get("ZOHO_DELIMITER") == null) {
                    impParams.put("ZOHO_DELIMITER", 0);
                }

                if (impParams.get("ZOHO_QUOTED") == null) {
                    impParams.put("ZOHO_QUOTED", 2);
                }
                impParams.put("ZOHO_UPLOADTOOL", "true");
                // Named by loop index. The temp folder is not cleared here, so FileOutputStream
                // overwrites an older file of the same name.
                String fileName = (tempDir + "/" + "custom_queryOutput" + "_"+i + ".csv");
                createFileIfNotPresent(fileName);
                File file = new File(fileName);
                Writer fw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                // apiModulesQuery must map every module name to a SelectQuery. The column aliases,
                // in select order, become the CSV header. The matchCols value also names the
                // column whose maximum is tracked.
                SelectQuery query=(SelectQuery)apiModulesQuery.get(tableName);
                List<String> columns=new ArrayList<>();
                for(Column col: query.getSelectColumns()){
                    columns.add(col.getColumnAlias());
                }
                //Constructing CSV by referring ResultSet
                constructCSVAndGetMaxPk(stmt, RelationalAPI.getInstance().getSelectSQL(query), fw, null, null, columns, matchCols); //constructCSV and get maxNo of primary keys
                // Uploading CSV File through ZR Java-Client
                ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();

                String tableURI = reportClient.getURI(zUserEmailId, dbName, tableName); //No nI18N
                HashMap params = new HashMap(impParams);
                Set wantedParams = ZRMEHandlerConstant.WANTED_PARAMS_FOR_API;
                for (Object key : impParams.keySet()) {
                    if (!wantedParams.contains(key)) {
                        params.remove(key);
                    }
                }
                if(configInterface.isZROP() && wantedParams.contains("ZOHO_IMPORT_TIMEZONE")){
                    params.remove("ZOHO_IMPORT_TIMEZONE");
                }
                // An empty result counts as success without an import. An import failure leaves
                // the module out of successTables.
                if (!tableWithoutData) {
                    try {
                        reportClient.importDataInBatches(tableURI, importType, file.getAbsoluteFile(), params, linesToSend, sleepTimeBetweenAPIs);
                        successTables = successTables != null ? (successTables + "," + tableName) : tableName;
                    } catch (ServerException e) {
                        failedTables.put(tableName, e.getErrorCode());
                        failedTablesCause.put(tableName, e.getMessage());
                    }
                } else {
                    successTables = successTables != null ? (successTables + "," + tableName) : tableName;
                }
                // Reset so the next module's file is counted as empty until a row is written.
                tableWithoutData = true;
            }
        } catch (Exception ex) {
            ZRLogger.log(Level.INFO, "Exception occured while advanced analytics data upload", ex);
            throw ex;
        } finally {
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);

        }
        // Logged only when at least one module succeeded.
        if(successTables!=null) {
            logImportSucceededTables(successTables);
        }
    }
}
