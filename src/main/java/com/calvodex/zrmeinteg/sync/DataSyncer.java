/*
 * Synchronizes helpdesk module data into a remote analytics database through the report client,
 * keeping separate state for each helpdesk. startUploadData is the main entry point. On the first
 * integration it creates or copies the remote database. It then applies pending new-module and
 * migration XML files and chooses a full sync (invokeSync with TRUNCATEADD queries) or a regular
 * sync (time-based, or recording-based through modifiedDataPopulation). Pending deletes are read
 * from local pending tables, sent to the remote tables in batches of 100, and then cleared
 * locally. Sync status and last-push times are kept as rows of ZRDynamicValuesInfo, and reads of
 * those rows go through a cached DataObject. Per-helpdesk state lives in maps keyed by
 * getCurrentHelpdeskID.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.zrmeinteg.client.form.ZRInstantSyncForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.recorder.DataRecorder;
import com.calvodex.zrmeinteg.sdputils.APIBasedModuleManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class DataSyncer {
    /**
     * Set once by getInstance and returned on every later call.
     */
    private static DataSyncer dataSyncer = null;
    private ZRMEFrameWorkHandler zrHandler = null;
    /**
     * Tool status per helpdesk ID; the values written in this class are "Running", "Success",
     * "Failed", "Scheduled" and "Not Scheduled".
     */
    private HashMap<Long, String> zrToolStatus = new HashMap<Long, String>();
    private static ReportClientWrapper reportClientWrapper = null;
    /**
     * Per helpdesk, the map of modules whose modified records are cleared after an upload;
     * invokeSync stores null here so a full sync has nothing to clear.
     */
    private HashMap<Long, HashMap> clearList = new HashMap<Long, HashMap>();
    /**
     * Per helpdesk, a map from module name to its column list; addModuleColumns fills it and
     * clearModuleColumns drops it after each upload.
     */
    private HashMap<Long, HashMap> moduleColumns = new HashMap<Long, HashMap>();
    private String serverDir = null;
    /**
     * Shared by all helpdesks, unlike the log checker count, which is kept in each helpdesk's
     * instant sync form.
     */
    private int logCheckerMinutes = 0;
    private static AQBManager aqb = null;
    private static ConfigurationInterface configInterface = null;
    private static ZRConfigurator zrConfigurator = null;
    private APIBasedModuleManager apiBasedModuleManager = null;
    private static IntegCommonUtil commonUtil = null;
    /**
     * Instant sync forms per helpdesk ID, created on demand by getInstantSyncForm.
     */
    private static HashMap<Long, ZRInstantSyncForm> zrInstantSyncDetails;
    /**
     * Cache key under which the ZRDynamicValuesInfo DataObject is stored by getZRDynamicValuesDO.
     */
    private static final String ZRDYNAMICVALUESINFO = "ZRDYNAMICVALUESINFO";
    /**
     * Per helpdesk, TRUE once the 96-hour failure notice has been sent, so it goes out once until
     * a recent successful sync resets it to FALSE.
     */
    private static Map<Long, Boolean> isNotificationSent = new HashMap<Long, Boolean>();

    /**
     * Captures the server root directory; every file path in this class is built by getESMDir from
     * it.
     */
    DataSyncer() throws Exception {
        this.apiBasedModuleManager = APIBasedModuleManager.getInstance();
        this.zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        this.serverDir = this.zrHandler.getRootDir();
    }

    /**
     * The static collaborators are assigned only inside this branch, so the static methods
     * updateData and getTableURI need getInstance to have run at least once before they are
     * called.
     */
    public static DataSyncer getInstance() throws Exception {
        if (DataSyncer.dataSyncer == null) {
            DataSyncer.dataSyncer = new DataSyncer();
            commonUtil = IntegCommonUtil.getInstance();
            aqb = AQBManager.getInstance();
            configInterface = ConfigurationInterface.getInstance();
            reportClientWrapper = ReportClientWrapper.getInstance();
            zrConfigurator = ZRConfigurator.getInstance();
            DataSyncer.zrInstantSyncDetails = new HashMap<Long, ZRInstantSyncForm>();
        }

        return DataSyncer.dataSyncer;
    }

    /**
     * A non-zero fromDate reaches startUploadData as From_Date, and that forces a full sync
     * starting from that time.
     */
    void doInitialSync(long fromDate) throws Exception {
        scheduleZRDataPopulation(fromDate);
    }

    /**
     * Queues a run with no From_Date, then counts it against today's instant sync limit using the
     * day of month in the configured time zone.
     */
    void scheduleRegularSync() throws Exception {
        scheduleZRDataPopulation(0);
        incrementSyncCount(new GregorianCalendar(commonUtil.getZRTimeZone()).get(Calendar.DAY_OF_MONTH));
    }

    void saveScheduleUpload(String startDateStr, Long time_period, String timeUnit) throws Exception {
        // Resumes the uploader template task with the given start ("yyyy-MM-dd HH:mm:ss"), period
        // and unit.
        this.zrHandler.resumeTask("ZRScheduleDataUploaderTemplate", startDateStr, time_period, timeUnit);
    }

    void stopScheduleUpload() throws Exception {
        this.zrHandler.suspendTask("ZRScheduleDataUploaderTemplate");
    }

    /**
     * Never returns null: the first call for a helpdesk creates an empty form and stores it, so
     * counters and flags start at the form's defaults.
     */
    ZRInstantSyncForm getInstantSyncForm() {
        ZRInstantSyncForm currentInstantSyncForm = DataSyncer.zrInstantSyncDetails.get(this.zrHandler.getCurrentHelpdeskID());
        if (currentInstantSyncForm == null) {
            currentInstantSyncForm = new ZRInstantSyncForm();
            DataSyncer.zrInstantSyncDetails.put(this.zrHandler.getCurrentHelpdeskID(), currentInstantSyncForm);
            return currentInstantSyncForm;
        }
        return currentInstantSyncForm;
    }

    int getLogCheckerCount() {
        return getInstantSyncForm().getZrLogCheckerCount();
    }

    void setLogCheckerCount(int count) {
        getInstantSyncForm().setZrLogCheckerCount(count);

    }

    /**
     * Resumes the uploader template without giving a new start, period or unit;
     * modifiedDataPopulation calls it when the helpdesk's schedule is found disabled.
     */
    void reIinitiateSyncSchedule() throws Exception {
        this.zrHandler.resumeTask("ZRScheduleDataUploaderTemplate", null, null, null);
    }

    /**
     * Default schedule is every 12 hours, or every hour when isZROP; the matching "E:12" or "E:1"
     * value is stored under UserScheduleUploadInfo/EveryDay so the configuration shows the same
     * period that is scheduled.
     */
    void enableDefaultZRScheduleDataUpload() throws Exception {
        Long time_period = 12L;
        if (configInterface.isZROP()) {
            time_period = 1L;
            zrConfigurator.updateZReportsConfigurationDetails("UserScheduleUploadInfo", "EveryDay", "E:1"); //for ZROP alone resetting the default schedule to every hour
        } else {
            zrConfigurator.updateZReportsConfigurationDetails("UserScheduleUploadInfo", "EveryDay", "E:12");
        }

        // The first run is scheduled from the current moment in the configured time zone.
        GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeZone());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startDateStr = sdf.format(cal.getTime());
        String timeUnit = "Hours";
        this.zrHandler.resumeTask("ZRScheduleDataUploaderTemplate", startDateStr, time_period, timeUnit);
    }

    /**
     * Runs one upload cycle for the current helpdesk. The cycle performs the optional first-time
     * database setup, applies pending model updates, chooses a full or regular sync, and records
     * the start time of this run as the next push boundary.
     */
    void startUploadData(HashMap params) throws Exception {
        TableModeler tableModeler = TableModeler.getInstance();
        long fromDate = 0;
        boolean isAssetBuild = ServiceDeskUtil.getInstance().isAssetBuild();
        // Taken before any work, so records changed while this run is uploading fall inside the
        // next run's window.
        long initiatePush = System.currentTimeMillis();
        // First-time setup runs only while the integration status is off. An existing remote
        // database aborts it with error 6010. Otherwise the old configuration is removed, the
        // template is copied and the relationship config is reprocessed, all before the new
        // database is created.
        if (!zrConfigurator.getZRIntegrationStatus()) {
            HashMap zrConfigData = configInterface.getConfiguredValues();
            if (zrConfigurator.isDatabaseExists()) {
                throw new IntegrationException(6010);
            }
            //creating new DB
            zrConfigurator.removeConfiguration((String) zrConfigData.get("ZRDatabaseName"), zrConfigData, this.zrHandler.getCurrentHelpdeskID(), false);
            zrConfigurator.copyTemplateZreports();
            //update relationship xml for first time sync
            AQBManager.getInstance().processRelationshipConfig();

            setZRToolRunningStatus("Running");
            String dbID = null;
            // Asset builds get a blank database with only the allowed modules copied in; other
            // builds get a copy of the whole template database.
            if (isAssetBuild) {
                dbID = tableModeler.createBlankDatabaseAndCopyOnlyAllowedModules(zrConfigData);
            } else {
                dbID = tableModeler.copyDatabase(zrConfigData);
            }
            // Only a returned database ID stores the ID, enables the default schedule, pushes the
            // time zone and resets the modules XML time to 0. With a null ID the method still goes
            // on to the sync steps.
            if (dbID != null) {
                zrConfigurator.updateCopyDBIDInConfiguration(dbID);
                enableDefaultZRScheduleDataUpload();
                configInterface.updateTimeZoneCodeInUploadTool();
                tableModeler.resetZRModulesXMLLastModifiedTime(0L);
            }
        }
        // Set again here because the first-time branch above is skipped on every later run.
        setZRToolRunningStatus("Running");
        this.zrHandler.resetCurrentHelpdeskMetainfo();
        // The upload status XML from the previous run is deleted first; if it exists and cannot be
        // deleted, the run stops before any data is touched.
        File logFile = new File(this.zrHandler.getESMDir(this.serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.UPLOADTOOL_UPLOAD_STATUS_XML_PATH));
        if (logFile.exists() && !logFile.delete()) {
            throw new Exception("Unable to delete the uploadstatus.xml ...");
        }
        // Applies pending new-module and migration XML files; any module returned by this call
        // forces a full sync below.
        List modifiedList = handlingUpdate();
        if (!isInitialModelingDone()) {
            this.zrHandler.populateModuleAdditionalFields("AllModules");
        }
        if (zrConfigurator.getZRIntegrationStatus()) {
            updateDatabaseNameInQueryFile(configInterface.getZRDatabaseName());
        }
        boolean isFullSync = false;
        // A full sync is chosen when From_Date is supplied, initial modeling is not done, or
        // handlingUpdate returned modules. For example, a scheduled run with no params,
        // InitialSync not "false" and an empty list goes to the regular branch.
        if (((params != null) && (params.get("From_Date") != null)) || !isInitialModelingDone() || ((modifiedList != null) && (modifiedList.size() != 0))) {
            ZRLogger.log(Level.INFO, "Full sync started....");
            isFullSync = true;
            setUploadType("Initial");
            if ((params != null) && (params.get("From_Date") != null)) {
                fromDate = ((Long) params.get("From_Date")).longValue();
            }
            // Stored before syncing because invokeSync reads lastInitiatePush back as the lower
            // bound for API module queries; with no From_Date that bound is 0.
            updateZReportsDynamicValueDetails("ZRSync", "lastInitiatePush", String.valueOf(fromDate));

            // fromDate is only derived when the model itself changed; a plain From_Date request
            // keeps its date and leaves the initial modeling flag alone.
            if (!isInitialModelingDone() || ((modifiedList != null) && (modifiedList.size() != 0))) {
                tableModeler.resetZRModulesXMLLastModifiedTime(0L);
                String retentionPolicyMonth = this.zrConfigurator.getConfiguredRetentionPolicyMonth();
                // Example: with retention "6" and no From_Date, fromDate becomes now minus 6
                // months minus 7 more days in the configured time zone.
                if ((fromDate == 0) && (retentionPolicyMonth != null) && !"None".equals(retentionPolicyMonth)) {
                    int retentionpolicyMonth = Integer.parseInt(retentionPolicyMonth);
                    GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeZone());
                    cal.add(Calendar.MONTH, -retentionpolicyMonth);
                    cal.add(Calendar.DAY_OF_MONTH, -7);
                    fromDate = cal.getTimeInMillis();
                } else if (fromDate == 0) {
                    // Without a retention policy (or with "None") the configured FromDate is used,
                    // and it must parse as a long.
                    fromDate = Long.parseLong(ConfigurationInterface.getConfigDetails("FromDate"));
                }

                // Marks modeling done, so later runs take the regular branch unless another
                // full-sync trigger occurs.
                this.zrConfigurator.updateInitialModeling("true");
            }
            zrConfigurator.updateAplusQSProps();
            tableModeler.startModeling(isFullSync);
            // TRUNCATEADD replaces the remote table contents with the rows selected from fromDate
            // onward.
            invokeSync(fromDate, isFullSync, initiatePush, "TRUNCATEADD");
        } else {
            ZRLogger.log(Level.INFO, "Schedule sync started....");
            setUploadType("Regular");
            tableModeler.startModeling(isFullSync);
            // Recording-based regular sync uploads only recorded changes. The time-based path
            // instead uses the last execution time of this helpdesk's uploader task as its start.
            if (ZRConfigurator.getInstance().isRecordingBasedRegularSync()) {
                modifiedDataPopulation(initiatePush);
            } else {
                long lastStartedTime = this.zrHandler.getLastExecutionTimeOfTask("ZRScheduleDataUploader_" + this.zrHandler.getCurrentHelpdeskID());
                invokeSync(lastStartedTime, isFullSync, initiatePush, null);
            }
            // Runs only after a regular sync; the full-sync branch does not call it.
            DataRecorder.getInstance().updateModifiedConfigRecords();
        }
        // The push boundary moves to this run's start only when the stored sync status is not
        // "Failed", so a failed window is covered again by the next run.
        if (!getLastSyncStatus().equalsIgnoreCase("Failed")) {
            updateZReportsDynamicValueDetails("ZRSync", "lastInitiatePush", String.valueOf(initiatePush));
        }
    }

    void reInitiateSync(HashMap params) throws Exception {
        // The database name is reset and then fetched again before the upload, so startUploadData
        // works with a freshly resolved name.
        ConfigurationInterface.getInstance().resetZRDatabasename();
        ConfigurationInterface.getInstance().getZRDatabaseName();
        try {
            startUploadData(params);
        } catch (ServerException se) {
            throw se;
        }
    }

    /**
     * New-module files are applied before migration files. The returned list joins both module
     * lists, and callers only test whether it is empty.
     */
    List handlingUpdate() throws Exception {
        List moduleList = new ArrayList();
        TableModeler.getInstance();
        List newModleList = handleNewModules();
        if (newModleList != null) {
            moduleList.addAll(newModleList);
        }
        List migList = handleMigrationXML();
        if (migList != null) {
            moduleList.addAll(migList);
        }
        return moduleList;
    }

    /**
     * Applies new-module XML files in order of last-modified time, oldest first, and returns the
     * app table list of the last .xml file reached.
     */
    List handleNewModules() throws Exception {
        TableModeler tableModeler = TableModeler.getInstance();
        List newModuleList = new ArrayList();
        Boolean isCompatableBuild = Boolean.TRUE;
        File sourceDirectory = new File(this.zrHandler.getESMDir(this.serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_NEWMODULES_PATH));
        File files[] = sourceDirectory.listFiles();
        if ((files != null) && (files.length != 0)) {
            // Sorting by modification time makes older release files apply before newer ones.
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return new Long(((File) o1).lastModified()).compareTo(new Long(((File) o2).lastModified()));
                }
            });

            String aplusVersion = null;
            // In ZROP mode the files are only applied when the server reports a version different
            // from the stored APLUSVersion, or no version is stored. A null version from the
            // server leaves every file in place for a later run.
            if (configInterface.isZROP()) {
                isCompatableBuild = Boolean.FALSE;
                String url = ZRConfigurator.getInstance().getServerURL();
                aplusVersion = ZRConfigurator.getInstance().getAplusVersion(url);
                String oldAPlusVersion = configInterface.getConfigDetails("APLUSVersion");
                if (aplusVersion != null) {
                    if ((oldAPlusVersion == null) || !(oldAPlusVersion.equalsIgnoreCase(aplusVersion))) { //compatible only when the version has changed
                        isCompatableBuild = Boolean.TRUE;
                    }
                }
            }

            if (isCompatableBuild) {
                for (int f = 0; f < files.length; f++) {
                    String fileName = files[f].getName();
                    if (fileName.contains(".xml")) {
                        // The release tag is the name up to the first dot, so "14000.xml" gives
                        // "14000".
                        String releaseTag = fileName.substring(0, fileName.indexOf("."));

                        String newModuleFilePath = this.zrHandler.getESMDir(this.serverDir + ZRMEHandlerConstant.ZREPORTS, (ZRMEHandlerConstant.ZRME_NEWMODULES_PATH + File.separator + fileName));

                        HashMap<String, List> toBeCopied = aqb.getModuleList(newModuleFilePath);
                        // The list is reset for each file, so after the loop it holds only the app
                        // tables of the last .xml file reached.
                        newModuleList.clear();
                        newModuleList.addAll(toBeCopied.get("AppTables"));
                        try {
                            // App tables are copied first, then non-app tables; the final argument
                            // of copyTableWithViews differs between the two calls.
                            tableModeler.copyTableWithViews(newModuleList, releaseTag, false);
                            if ((toBeCopied.get("NonAppTables") != null) && (toBeCopied.get("NonAppTables").size() != 0)) {
                                tableModeler.copyTableWithViews(toBeCopied.get("NonAppTables"), releaseTag, true);
                            }

                        } catch (IntegrationException integEx) {
                            ZRLogger.log(Level.INFO, "Inside Data Syncer :::::{0}", integEx.getErrorMessage());
                            // On an IntegrationException the file is skipped before it is merged
                            // or moved, so it stays in the new-modules folder and is tried again
                            // on the next run.
                            continue;
                        } catch (Exception e) {
                            String message = "Exception in coping new modules new modules tables in Advanced analytics plus";
                            ZRLogger.log(Level.INFO, message, e);
                            // Any other failure stops the whole run, and files later in the sorted
                            // order are not processed.
                            throw new Exception(message);
                        }

                        // A file is merged into the working XML and moved to the processed folder
                        // only after its tables were copied.
                        tableModeler.writeNewXMLIntoWorkingXML(newModuleFilePath);


                        String processedFilePath = this.zrHandler.getESMDir(this.serverDir + ZRMEHandlerConstant.ZREPORTS, (File.separator + ZRMEHandlerConstant.ZRME_NEWCHANGES_PROCESSED_PATH));
                        commonUtil.moveConfigFiles(newModuleFilePath, processedFilePath);
                    }
                }
                // The version is stored only after the loop, so the next run applies new files
                // only when the server version changes again.
                if (configInterface.isZROP() && (aplusVersion != null)) {
                    ZRConfigurator.getInstance().updateZReportsConfigurationDetails("ZROPInfo", "APLUSVersion", aplusVersion);
                }
            }
        }
        return newModuleList;
    }

    /**
     * Applies migration XML files oldest first. Each file's app tables are collected, the file is
     * merged into the working XML and then moved to the processed folder. Unlike new-module files,
     * the tables are not copied here.
     */
    List handleMigrationXML() throws Exception {
        TableModeler tableModeler = TableModeler.getInstance();
        List moduleList = new ArrayList();

        File sourceDirectory = new File(this.zrHandler.getESMDir(this.serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_MIGRATION_PATH));
        File files[] = sourceDirectory.listFiles();
        if ((files != null) && (files.length != 0)) {
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return new Long(((File) o1).lastModified()).compareTo(new Long(((File) o2).lastModified()));
                }
            });

            for (int f = 0; f < files.length; f++) {
                String fileName = files[f].getName();
                if (fileName.contains(".xml")) {
                    ReportClientWrapper.getInstance().getReportClient();

                    String migrationFile = this.zrHandler.getESMDir(this.serverDir + ZRMEHandlerConstant.ZREPORTS, (ZRMEHandlerConstant.ZRME_MIGRATION_PATH + File.separator + fileName));
                    moduleList.addAll(aqb.getModuleList(migrationFile).get("AppTables"));
                    tableModeler.writeNewXMLIntoWorkingXML(migrationFile);

                    String processedFilePath = this.zrHandler.getESMDir(this.serverDir + ZRMEHandlerConstant.ZREPORTS, (File.separator + ZRMEHandlerConstant.ZRME_MIGRATION_PROCESSED_PATH));
                    commonUtil.moveConfigFiles(migrationFile, processedFilePath);
                }
            }
        }
        return moduleList;
    }

    /**
     * Rewrites every module's query as TRUNCATEADD from fromDate, settles pending records, then
     * pushes API modules and uploads the query-file modules.
     */
    void invokeSync(long fromDate, boolean isInitialSync, long initiatePush, String importType) throws Exception {

        modifyDataPopulationQuery(fromDate, isInitialSync);

        // A full sync or a zero fromDate replaces the remote data, so every pending record is
        // dropped. Otherwise only pending deletes are sent and cleared.
        if (isInitialSync || (fromDate == 0)) {
            removeAllPendingUploadRecords();
        } else {
            syncRegularDataUpdatedTimeBased();
        }

        // No clear list is kept for this path because the pending tables were either emptied or
        // already cleared above.
        setClearList(null);
        long lastPush = 0;
        String lastPushStr = getZReportsZRDynamicValueInfo("ZRSync", "lastInitiatePush");
        // Falls back to the configured FromDate when no push has been recorded; either value must
        // parse as a long or Long.valueOf throws.
        if (lastPushStr == null) {
            lastPushStr = ConfigurationInterface.getConfigDetails("FromDate");
        }
        lastPush = Long.valueOf(lastPushStr);
        HashMap apiModulesQuery = new HashMap();
        HashMap pkColumns = new HashMap();
        ArrayList<String> apiModules = TableModeler.getInstance().getApiModules();
        Iterator<String> itr = apiModules.iterator();
        while (itr.hasNext()) {

            String moduleName = itr.next();
            // Each API module's query covers the window from lastPush to this run's start; its
            // primary key column name is passed along with it.
            apiModulesQuery.put(moduleName, apiBasedModuleManager.constructAPIQuery(moduleName, lastPush, initiatePush));
            pkColumns.put(moduleName, apiBasedModuleManager.getParamValueForApiBased(moduleName, "pkcolumn"));
        }
        ZRMEUploadData.getInstance().apiModulesPush(apiModules, importType, apiModulesQuery, pkColumns);
        ZRMEUploadData.getInstance().uploadDataToAdvancedAnalytics();
        // Column lists gathered during this upload are dropped for the helpdesk once the upload
        // finishes.
        clearModuleColumns();
    }

    /**
     * To Update data for record id .
     *
     * @param moduleName
     * @param columnValues
     * @param criteria
     * @throws Exception
     */
    public static void updateData(String moduleName, HashMap columnValues, String criteria) throws Exception {
        // Requires getInstance to have run, because getTableURI and the report client come from
        // static fields it sets.
        String tableURI = getTableURI(moduleName);
        HashMap config = new HashMap();
        config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
        ReportClient reportClient = reportClientWrapper.getReportClient();

        // The API call counter is checked before each remote call in this class.
        TableModeler.getInstance().checkApiCallsCount();

        try {
            reportClient.updateData(tableURI, columnValues, criteria, config);
        } catch (ServerException e) {
            // A ServerException with error code 8016 is ignored; any other code is rethrown.
            if (e.getErrorCode() != 8016) {
                throw e;
            }
        }
    }

    /**
     * To get the uri for the given table.
     *
     * @param moduleName
     * @return tableURI
     * @throws Exception
     */
    public static String getTableURI(String moduleName) throws Exception {
        // The root user's email, the database name and the module name together build the table
        // URI.
        configInterface.getConfiguredValues();
        String rootEmailID = getRootUserEmailID();
        String dataBaseName = configInterface.getZRDatabaseName();

        ReportClient reportClient = reportClientWrapper.getReportClient();
        return reportClient.getURI(rootEmailID, dataBaseName, moduleName);
    }

    /**
     * Time-based regular sync only handles deletes here: each module's pending deletes, up to the
     * configured batch size, are removed remotely and then cleared locally.
     */
    void syncRegularDataUpdatedTimeBased() throws Exception {
        HashMap configData = configInterface.getConfiguredValues();
        // The batch size defaults to 10000 and is replaced by the configured "Count" when that
        // value is non-empty; a non-numeric "Count" makes parseInt throw.
        int recordsRange = 10000;
        if ((configData.get("Count") != null) && !"".equalsIgnoreCase((String) configData.get("Count"))) {
            recordsRange = Integer.parseInt((String) configData.get("Count"));
        }
        HashMap deletedRecords = new HashMap();
        HashMap clearDeletedList = new HashMap();
        HashMap modules = DataModeler.getIntegModules();
        Set entries = modules.entrySet();
        Iterator i = entries.iterator();

        while (i.hasNext()) {
            Map.Entry map = (Map.Entry) i.next();
            String moduleName = (String) map.getKey();
            long moduleid = ((Long) map.getValue()).longValue();

            HashMap deletedList = getDeletedList(moduleid, recordsRange, moduleName);

            Vector deleteValues = (Vector) deletedList.get("Values");
            // Modules with no pending deletes are left out of both maps, so nothing is sent or
            // cleared for them.
            if (deleteValues.size() != 0) {
                deletedRecords.put(moduleName, deleteValues);
                clearDeletedList.put(moduleName, deletedList);
            }
        }
        if (deletedRecords.size() != 0) {
            // Passing null for the second key values makes every module, including unique-column
            // ones, delete by its single primary key column.
            invokeDeleteOperation(deletedRecords, configData, null);
            clearProcessedRecords(clearDeletedList);
        }
    }

    /**
     * Recording-based regular sync first sends pending deletes, then uploads added and modified
     * records with UPDATEADD queries. One operation time is shared by all modules, so that later
     * clearing removes only pending rows recorded before this run.
     */
    void modifiedDataPopulation(long initiatePush) throws Exception {
        HashMap configData = configInterface.getConfiguredValues();
        int recordsRange = 10000;
        if ((configData.get("Count") != null) && !"".equalsIgnoreCase((String) configData.get("Count"))) {
            recordsRange = Integer.parseInt((String) configData.get("Count"));
        }
        HashMap modifiedRecords = new HashMap();
        HashMap deletedRecords = new HashMap();
        HashMap deletedPK2 = new HashMap();
        HashMap clearModifiedList = new HashMap();
        HashMap clearDeletedList = new HashMap();
        HashMap modules = DataModeler.getIntegModules();
        Set entries = modules.entrySet();
        Iterator i = entries.iterator();
        ArrayList apiModules = TableModeler.getInstance().getApiModules();
        HashMap apiModulesQuery = new HashMap();
        HashMap apiPkColumns = new HashMap();
        String lastPushStr = getZReportsZRDynamicValueInfo("ZRSync", "lastInitiatePush");
        if (lastPushStr == null) {
            lastPushStr = ConfigurationInterface.getConfigDetails("FromDate");
        }
        long lastPush = Long.valueOf(lastPushStr);
        // Captured once so every module's static-ID subquery and its later clearing use the same
        // cutoff.
        Long operationTime = System.currentTimeMillis();

        while (i.hasNext()) {
            Map.Entry map = (Map.Entry) i.next();
            String moduleName = (String) map.getKey();
            long moduleid = ((Long) map.getValue()).longValue();
            HashMap modifiedList = DataRecorder.getInstance().getAddedAndModifiedRecords(moduleid, moduleName);

            // For API modules, the time window query is widened with OR to include recorded
            // static-ID keys of the base table. Those keys are combined with AND with a null
            // deleted-time condition when one is configured. If there are no static-ID records,
            // only the deleted-time condition is added with OR.
            if (apiModules.contains(moduleName)) {
                String baseTable = apiBasedModuleManager.getParamValueForApiBased(moduleName, "baseTable");
                TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
                String basePkColumnName = (String) baseTableObj.getPrimaryKey().getColumnList().get(0);
                SelectQuery subQueryPendingStaticIDRecords = DataRecorder.getInstance().subQueryPendingStaticIDRecords(moduleid, true, operationTime);
                Criteria pkCriteria = null;
                if (subQueryPendingStaticIDRecords != null) {
                    pkCriteria = new Criteria(new Column(baseTable, basePkColumnName), new DerivedColumn(basePkColumnName, subQueryPendingStaticIDRecords), QueryConstants.IN);
                }
                String deletedTime = apiBasedModuleManager.getParamValueForApiBased(moduleName, "criteriaDeletedTime");
                if ((deletedTime != null) && !deletedTime.equals("")) {
                    // The deleted-time field is turned into the base table's column name through
                    // the module's API name before the condition is built.
                    Criteria deleteTimeCri = new Criteria(new Column(baseTable, zrHandler.getColumnNameByEntity(apiBasedModuleManager.getApiName(moduleName), deletedTime)), null, QueryConstants.EQUAL);
                    if (pkCriteria != null) {
                        pkCriteria = pkCriteria.and(deleteTimeCri);
                    } else {
                        pkCriteria = deleteTimeCri;
                    }
                }
                SelectQuery query = apiBasedModuleManager.constructAPIQuery(moduleName, lastPush, initiatePush);
                Criteria criteria = query.getCriteria();
                if (pkCriteria != null) {
                    criteria = criteria.or(pkCriteria);
                }
                query.setCriteria(criteria);
                apiModulesQuery.put(moduleName, query);
                apiPkColumns.put(moduleName, apiBasedModuleManager.getParamValueForApiBased(moduleName, "pkcolumn"));
            } else {
                // Non-API modules keep their static-ID subquery in the record map instead of
                // changing a query.
                modifiedList.put("STATICIDQUERY", DataRecorder.getInstance().subQueryPendingStaticIDRecords(moduleid, false, operationTime));
            }
            modifiedRecords.put(moduleName, modifiedList.get("REGULARSYNCQUERY"));
            // clearProcessedRecords uses OPERATION_TIME to delete PendingStaticIDRecords recorded
            // before this run.
            modifiedList.put("OPERATION_TIME", operationTime);
            clearModifiedList.put(moduleName, modifiedList);

            HashMap deletedList = getDeletedList(moduleid, recordsRange, moduleName);

            Vector deleteValues = (Vector) deletedList.get("Values");
            if (deleteValues.size() != 0) {
                deletedRecords.put(moduleName, deleteValues);
                clearDeletedList.put(moduleName, deletedList);
                if (deletedList.get("pkValues2") != null) {
                    deletedPK2.put(moduleName, deletedList.get("pkValues2"));
                }
            }
        }
        // Deletes are sent and cleared before the modified data is uploaded.
        if (deletedRecords.size() != 0) {
            invokeDeleteOperation(deletedRecords, configData, deletedPK2);
            clearProcessedRecords(clearDeletedList);
        }

        if (modifiedRecords.size() != 0) {
            // The query file is rewritten before the clear list is set and the push runs, so the
            // uploader reads the UPDATEADD queries built from this run's recorded records.
            updateModifiedDataPopulationQuery(modifiedRecords, operationTime);
            setClearList(clearModifiedList);
            ZRMEUploadData.getInstance().apiModulesPush(apiModules, "UPDATEADD", apiModulesQuery, apiPkColumns);
            ZRMEUploadData.getInstance().uploadDataToAdvancedAnalytics();
            clearModuleColumns();
        } else {
            //updating sync status as success if there is no updated records
            if (!zrHandler.isScheduleEnabled("ZRScheduleDataUploader_" + this.zrHandler.getCurrentHelpdeskID())) {
                reIinitiateSyncSchedule();
            }
            updateZReportsDynamicValueDetails("LastSuccessfullySync", "Time", commonUtil.getCurrentTime());
            setZRToolRunningStatus("Success");
            updateSyncStatus("Success");
        }
    }

    /**
     * Handles two kinds of entries: delete lists, which hold a DeleteQuery, and modified-record
     * lists, which hold OPERATION_TIME and REGULARSYNCQUERY. Each module name must be present in
     * getIntegModules.
     */
    void clearProcessedRecords(HashMap toBeClearedValues) throws Exception {
        if ((toBeClearedValues != null) && (toBeClearedValues.size() != 0)) {
            Set s = toBeClearedValues.entrySet();
            Iterator i = s.iterator();
            while (i.hasNext()) {
                Map.Entry map = (Map.Entry) i.next();
                String moduleName = (String) map.getKey();
                long moduleid = ((Long) DataModeler.getIntegModules().get(moduleName)).longValue();
                Criteria criteria = null;
                HashMap deletedValues = (HashMap) map.getValue();
                SelectQuery deleteSq = (SelectQuery) deletedValues.get("DeleteQuery");
                if (deleteSq != null) {
                    // Only the deletes read, by their record IDs, are cleared.
                    String pendingTable = deleteSq.getTableList().get(0).getTableName();
                    // Reusing the read's criteria and adding the RECORDID list leaves rows that
                    // arrived after the read, or beyond its range, for the next run.
                    criteria = deleteSq.getCriteria().and(new Criteria(Column.getColumn(pendingTable, "RECORDID"), deletedValues.get("RecordIDs"), QueryConstants.IN));
                } else {
                    Long operationTime = (Long) deletedValues.get("OPERATION_TIME");
                    // Static-ID rows of this module recorded strictly before the run's operation
                    // time are removed; rows recorded during the upload stay.
                    Criteria staticIDCri = new Criteria(new Column("PendingStaticIDRecords", "OPERATIONTIME"), operationTime, QueryConstants.LESS_THAN);
                    staticIDCri = staticIDCri.and(new Criteria(new Column("PendingStaticIDRecords", "MODULEID"), Long.valueOf(moduleid), QueryConstants.EQUAL));
                    zrHandler.deleteData(staticIDCri);
                    SelectQuery deletedValuesQuery = (SelectQuery) deletedValues.get("REGULARSYNCQUERY");
                    // The recorded modified rows are removed with the same criteria that selected
                    // them for upload.
                    criteria = deletedValuesQuery.getCriteria();
                }
                zrHandler.deleteData(criteria);
            }
        }
    }

    public void addModuleColumns(String moduleName, List columns) {
        // Lists are kept per helpdesk, and a later call for the same module replaces the earlier
        // list.
        HashMap helpdeskModuleColumns = moduleColumns.get(this.zrHandler.getCurrentHelpdeskID());
        if (helpdeskModuleColumns == null) {
            helpdeskModuleColumns = new HashMap();
            moduleColumns.put(this.zrHandler.getCurrentHelpdeskID(), helpdeskModuleColumns);
        }
        helpdeskModuleColumns.put(moduleName, columns);
    }

    public List getModuleColumns(String moduleName) {
        // Requires addModuleColumns to have run for the current helpdesk since the last
        // clearModuleColumns.
        HashMap helpdeskModuleColumns = moduleColumns.get(this.zrHandler.getCurrentHelpdeskID());
        return (List) helpdeskModuleColumns.get(moduleName);
    }

    public void clearModuleColumns() {
        HashMap helpdeskModuleColumns = moduleColumns.get(this.zrHandler.getCurrentHelpdeskID());
        if (helpdeskModuleColumns != null) {
            moduleColumns.remove(this.zrHandler.getCurrentHelpdeskID());
        }
    }

    /**
     * For each enabled module, works out the remote key column and deletes the listed key values
     * in batches of 100. For modules without unique columns it also deletes the same keys from
     * their submodules. Disabled modules are skipped entirely.
     */
    void invokeDeleteOperation(HashMap deletedRecords, HashMap zrConfigData, HashMap deletedPk2) throws Exception {
        Set s = deletedRecords.entrySet();
        Iterator i = s.iterator();
        while (i.hasNext()) {
            Map.Entry map = (Map.Entry) i.next();
            String moduleName = map.getKey().toString();
            Vector deletedList = (Vector) map.getValue();
            Vector pk2Values = null;
            String pks[] = null;
            ModuleDetails module = aqb.getModuleDetails(moduleName);

            if (DataModeler.isModuleEnabled(moduleName)) {
                String pkID = null;
                // Unique-column modules delete by two columns: the first two names in
                // uniqueColumns, matched against the two parallel value lists.
                if ((module != null) && (deletedPk2 != null) && deletedPk2.containsKey(moduleName)) {
                    pk2Values = (Vector) deletedPk2.get(moduleName);
                    pks = module.tableDetails.get(module.baseTable).otherDetails.get("uniqueColumns").toString().split(",");
                }
                if (module != null) {
                    Map<String, TableDetails> tableDetails = module.tableDetails;
                    TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(module.baseTable);
                    String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
                    // pkID takes each column alias in turn and stops at the base table's primary
                    // key column, so the remote criterion uses the alias and not the database
                    // name.
                    if (tableDetails.get(module.baseTable).columns != null) {
                        Iterator itr = tableDetails.get(module.baseTable).columns.values().iterator();
                        while (itr.hasNext()) {
                            ColumnDetails colObj = (ColumnDetails) itr.next();
                            String columnName = colObj.name;
                            pkID = colObj.alias;
                            if (columnName.equalsIgnoreCase(pkColumnName)) {
                                break;
                            }
                        }
                    } else {
                        // Without column details, the module's configured pkColumn is used
                        // directly.
                        Map mapPKColumn = tableDetails.get(module.baseTable).otherDetails;
                        pkID = (String) mapPKColumn.get("pkColumn");
                    }
                } else {
                    // Modules without AQB details are looked up as API modules; their pkcolumn
                    // parameter names the key.
                    List apiModules = TableModeler.getInstance().getApiModules();
                    if (apiModules.contains(moduleName)) {
                        pkID = apiBasedModuleManager.getParamValueForApiBased(moduleName, "pkcolumn");
                    }
                }
                String pk = null;
                String rootUserEmailID = null;
                String tableuri = null;
                List clone;
                pk = "(0)";
                ReportClient reportClient = reportClientWrapper.getReportClient();
                HashMap config = new HashMap();
                config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
                if (deletedList.size() != 0) {
                    clone = new ArrayList(deletedList);
                    int length = clone.size();
                    // The number of batches is the count divided by 100, rounded up; for example,
                    // 250 keys give 2 + 1 = 3 batches of 100, 100 and 50.
                    int iterateCount = Math.floorDiv(length, 100) + ((length % 100 == 0) ? 0 : 1);
                    for (int itr = 0; itr < iterateCount; itr++) {

                        // The sublist is a view of the head of the copy, so clearing it at the end
                        // of the batch drops those keys and the next batch starts with the
                        // following ones.
                        List subList = clone.subList(0, (clone.size() < 100) ? clone.size() : 100);
                        // The list text is turned into a parenthesized value list; for example,
                        // [5, 7] becomes (5, 7).
                        pk = subList.toString();
                        pk = pk.replace("[", "");
                        pk = pk.replace("]", "");
                        pk = "(" + pk + ")";
                        String criteria = null;
                        if (pk2Values != null) {
                            // The second key list shrinks in step with the copy, because both were
                            // filled row by row in getDeletedList and the same number is cleared
                            // from each.
                            List pk2SubList = pk2Values.subList(0, (clone.size() < 100) ? clone.size() : 100);
                            String pk2 = pk2SubList.toString();
                            pk2 = pk2.replace("[", "");
                            pk2 = pk2.replace("]", "");
                            pk2 = "(" + pk2 + ")";
                            criteria = "\"" + pks[0] + "\" in " + pk + "and \"" + pks[1] + "\" in " + pk2;
                            pk2SubList.clear();
                        } else {
                            // For example, pkID "ID" and keys (5, 7) give the criterion "ID" in
                            // (5, 7).
                            criteria = "\"" + pkID + "\" in " + pk;
                        }
                        rootUserEmailID = getRootUserEmailID();

                        TableModeler.getInstance().checkApiCallsCount();

                        tableuri = reportClient.getURI(rootUserEmailID, configInterface.getZRDatabaseName(), moduleName);
                        reportClient.deleteData(tableuri, criteria, config);

                        if (pk2Values == null) { //if Unique PK table then no need to delete the data from sub modules of it.
                            //To delete the rest of the records from tables of correspondent to the parent table
                            List moduleSubmodules = TableModeler.getInstance().getZRMEModuleAndSubModules(moduleName, pkID);
                            for (int j = 0; j < moduleSubmodules.size(); j++) {
                                String subModule = (String) moduleSubmodules.get(j);

                                TableModeler.getInstance().checkApiCallsCount();

                                tableuri = reportClient.getURI(rootUserEmailID, configInterface.getZRDatabaseName(), subModule);
                                reportClient.deleteData(tableuri, criteria, config);
                            }
                        }
                        subList.clear();
                    }
                }
            }
        }
    }

    /**
     * Reads pending deletes for one module. Returns "Values" (never null, possibly empty),
     * "ClearListTime", "DeleteQuery", "RecordIDs" and, for modules with unique columns,
     * "pkValues2" parallel to "Values".
     */
    HashMap getDeletedList(long moduleid, int range, String moduleName) throws Exception {
        String tableName = null;
        String uniqueColumns = null;

        ModuleDetails moduleDetails = aqb.getModuleDetails(moduleName);
        if (moduleDetails != null) {
            TableDetails baseTableDetails = moduleDetails.tableDetails.get(moduleDetails.baseTable);
            uniqueColumns = (String) baseTableDetails.otherDetails.get("uniqueColumns");
        }
        Vector pk2Values = new Vector();
        Vector recordIDs = new Vector();
        // Unique-column modules keep their deletes in a separate pending table; the rest use
        // PendingUploadRecords.
        if (aqb.isUniquePKModule(moduleName)) {
            tableName = "PendingUniquePKModuleRecords";
        } else {
            tableName = "PendingUploadRecords";
        }
        Vector pkValues = new Vector();
        HashMap moduleValues = new HashMap();
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        // At most range rows are read, oldest operation first. For example, with 12000 pending
        // deletes and range 10000, the newest 2000 wait for a later run.
        sq.setRange(new Range(0, range));
        sq.addSortColumn(new SortColumn(Column.getColumn(tableName, "OPERATIONTIME"), true));
        sq.addSelectColumn(new Column(tableName, "RECORDID"));
        sq.addSelectColumn(new Column(tableName, "PKCOLUMNVALUE"));
        if (uniqueColumns != null) {
            sq.addSelectColumn(new Column(tableName, "PKCOLUMNVALUE2"));
        }
        sq.addSelectColumn(new Column(tableName, "OPERATIONTIME"));
        Criteria criteria = new Criteria(Column.getColumn(tableName, "OPERATIONID"), ZRMEHandlerConstant.OPERATION_DELETE, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn(tableName, "MODULEID"), Long.valueOf(moduleid), QueryConstants.EQUAL));
        sq.setCriteria(criteria);

        DataObject daob = this.zrHandler.getDataObject(sq);
        Iterator rows = daob.getRows(tableName);
        long clearListTime = 0L;
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            pkValues.add(row.get("PKCOLUMNVALUE"));
            recordIDs.add(row.get("RECORDID"));
            if (uniqueColumns != null) {
                pk2Values.add(row.get("PKCOLUMNVALUE2"));
            }
            // Rows are read in ascending time order, so this ends as the latest operation time
            // that was read.
            clearListTime = ((Long) row.get("OPERATIONTIME")).longValue();
        }
        moduleValues.put("Values", pkValues);
        moduleValues.put("ClearListTime", Long.valueOf(clearListTime));
        // The query is returned so clearProcessedRecords can reuse its criteria when it removes
        // exactly these rows.
        moduleValues.put("DeleteQuery", sq);
        moduleValues.put("RecordIDs", recordIDs);
        if (uniqueColumns != null) {
            moduleValues.put("pkValues2", pk2Values);
        }
        return moduleValues;
    }

    public void setClearList(HashMap list) {
        // A null list is allowed and stands for nothing to clear for this helpdesk.
        this.clearList.put(this.zrHandler.getCurrentHelpdeskID(), list);
    }

    public HashMap getClearList() {
        return this.clearList.get(this.zrHandler.getCurrentHelpdeskID());
    }

    void setReAttemptStatus(boolean status) {
        getInstantSyncForm().setReAttemptStatus(status);
    }

    Boolean getReAttemptStatus() {
        return getInstantSyncForm().getReAttemptStatus();
    }

    void setLogCheckerMinutes(int minutes) {
        this.logCheckerMinutes = minutes;
    }

    int getLogCheckerMinutes() {
        return this.logCheckerMinutes;
    }


    /**
     * Deletes remote rows older than the retention period. Modules flagged for huge data dumps use
     * a separate month limit, and that limit never exceeds the retention period when both are set.
     * With neither setting configured, nothing is deleted.
     */
    void cleanUpRecordsInZohoReports() throws Exception {
        HashMap moduleList = TableModeler.getInstance().getSyncTimeModuleList();
        HashMap configData = configInterface.getConfiguredValues();
        Integer retentionPolicyMonth = null;
        // A retention of "None" or no value means no retention limit.
        if ((configData.get("EveryMonth") != null) && !"None".equals(configData.get("EveryMonth"))) {
            retentionPolicyMonth = Integer.parseInt((String) configData.get("EveryMonth"));
        }

        Integer CleanLimit = null;
        if (configData.get("HugeDataMonthLimit") != null) {
            CleanLimit = Integer.parseInt((String) configData.get("HugeDataMonthLimit"));
        }
        String rootUserEmailID = getRootUserEmailID();

        ReportClient reportClient = reportClientWrapper.getReportClient();
        reportClient = reportClientWrapper.getReportClient();
        GregorianCalendar cal = null;
        HashMap config = new HashMap();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");

        if ((retentionPolicyMonth != null) || (CleanLimit != null)) {
            // For example, retention 3 and limit 12 give a limit of 3; retention 6 and limit 4
            // keep the limit at 4.
            if ((CleanLimit != null) && (retentionPolicyMonth != null) && (retentionPolicyMonth < CleanLimit)) {
                CleanLimit = retentionPolicyMonth;
            }

            Iterator m = moduleList.entrySet().iterator();
            while (m.hasNext()) {
                // A new calendar is created for each module, so the month subtractions do not
                // build up across iterations.
                cal = new GregorianCalendar(commonUtil.getZRTimeZone());
                String cleanUpHistoryTime = null;
                Map.Entry mod = (Map.Entry) m.next();
                String xmlModuleName = (String) mod.getKey();
                String timeField = (String) mod.getValue();

                ModuleDetails moduleDetails = aqb.getModuleDetails(xmlModuleName);
                TableDetails baseTable = null;
                if ((moduleDetails != null) && (moduleDetails.baseTable != null) && (moduleDetails.tableDetails != null)) {
                    baseTable = moduleDetails.tableDetails.get(moduleDetails.baseTable);
                }
                if ((baseTable != null) && (baseTable.hugeDataDump != null) && baseTable.hugeDataDump && (CleanLimit != null)) {
                    cal.add(Calendar.MONTH, -CleanLimit);
                    cleanUpHistoryTime = dateFormat.format(cal.getTime());
                } else if (retentionPolicyMonth != null) {
                    cal.add(Calendar.MONTH, -retentionPolicyMonth);
                    cleanUpHistoryTime = dateFormat.format(cal.getTime());
                }
                if (cleanUpHistoryTime != null) {
                    // For example, time field "Created Time" and cutoff "2000-01-01 00:00:00" give
                    // the criterion "Created Time"<='2000-01-01 00:00:00'.
                    String criteria = "\"" + timeField + "\"<='" + cleanUpHistoryTime + "'";

                    TableModeler.getInstance().checkApiCallsCount();

                    String requestTableUri = reportClient.getURI(rootUserEmailID, configInterface.getZRDatabaseName(), xmlModuleName);
                    reportClient.deleteData(requestTableUri, criteria, config);
                }
            }
            // API modules only follow the retention period. Their created-time parameter is
            // converted to the display name used as the remote column.
            ArrayList apiModules = TableModeler.getInstance().getApiModules();
            Iterator itr = apiModules.iterator();
            while (itr.hasNext()) {
                cal = new GregorianCalendar(commonUtil.getZRTimeZone());
                String moduleName = (String) itr.next();
                String columnApiName = apiBasedModuleManager.getParamValueForApiBased(moduleName, "criteriaCreatedTime");
                String timeField = zrHandler.getDisplayName(columnApiName, apiBasedModuleManager.getApiName(moduleName));
                if (retentionPolicyMonth != null) {
                    cal.add(Calendar.MONTH, -retentionPolicyMonth);

                    String cleanUpHistoryTime = dateFormat.format(cal.getTime());
                    String criteria = "\"" + timeField + "\"<='" + cleanUpHistoryTime + "'";

                    TableModeler.getInstance().checkApiCallsCount();

                    String requestTableUri = reportClient.getURI(rootUserEmailID, configInterface.getZRDatabaseName(), moduleName);
                    reportClient.deleteData(requestTableUri, criteria, config);
                }
            }
        }
    }

    /**
     * Works out the status shown for the current helpdesk and stores it back. Any stored value
     * other than "Failed" or "Running" becomes "Scheduled" or "Not Scheduled", depending on
     * whether EveryDay is configured. A stored last sync status of "Failed" then turns anything
     * but "Success" or "Running" into "Failed". For example, null with EveryDay set becomes
     * "Scheduled", then "Failed" if the last sync failed.
     */
    String getUploadStatus() throws Exception {
        String scheduleTime = ConfigurationInterface.getConfigDetails("EveryDay");
        String currentZrToolStatus = this.zrToolStatus.get(this.zrHandler.getCurrentHelpdeskID());
        if ((currentZrToolStatus != "Failed") && (currentZrToolStatus != "Running") && (scheduleTime != null)) {
            currentZrToolStatus = "Scheduled";
        } else if ((currentZrToolStatus != "Failed") && (currentZrToolStatus != "Running") && (scheduleTime == null)) {
            currentZrToolStatus = "Not Scheduled";
        }
        if ("Failed".equalsIgnoreCase(getLastSyncStatus())) {
            if ((currentZrToolStatus != "Success") && (currentZrToolStatus != "Running")) {
                currentZrToolStatus = "Failed";
            }
        }

        this.zrToolStatus.put(this.zrHandler.getCurrentHelpdeskID(), currentZrToolStatus);

        return currentZrToolStatus;
    }

    void setZRToolRunningStatus(String status) throws Exception {
        this.zrToolStatus.put(this.zrHandler.getCurrentHelpdeskID(), status);
    }

    int getZRInstantSyncDate() throws Exception {
        return getInstantSyncForm().getZrUploadingDate();
    }

    /**
     * getZRInstantSyncCount resets the count first on a new day, so the first sync of a day stores
     * 1.
     */
    void incrementSyncCount(int date) throws Exception {

        int count = getZRInstantSyncCount() + 1;
        getInstantSyncForm().setInstantSyncDetails(count, date);

    }

    /**
     * The count is kept per day of month. When the stored day differs from today's day of month in
     * the configured time zone, the count is reset to 0 and today's day is stored.
     */
    int getZRInstantSyncCount() throws Exception {
        GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeZone());
        int currentDate = cal.get(Calendar.DAY_OF_MONTH);
        int instantSync = getZRInstantSyncDate();

        if (currentDate != instantSync) {
            setZRInstantSyncCount(0, currentDate);
        }
        return getInstantSyncForm().getZrUploadingCount();
    }

    void setZRInstantSyncCount(int count, int date) throws Exception {
        getInstantSyncForm().setInstantSyncDetails(count, date);
    }

    /**
     * Allows at most 7 instant syncs a day: counts 0 to 6 return true.
     */
    boolean isInstantSyncCountUnderLimit() throws Exception {
        GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeZone());
        cal.get(Calendar.DAY_OF_MONTH);
        int count = getZRInstantSyncCount();
        if (count < 7) {
            return true;
        }
        return false;
    }

    /**
     * Reads through the cached DataObject and returns null when no row matches. LIKE is used for
     * both category and parameter name, so wildcard characters in either argument act as patterns.
     */
    String getZReportsZRDynamicValueInfo(String category, String paramname) throws Exception {
        DataObject daob = getZRDynamicValuesDO();
        Criteria criteria = new Criteria(Column.getColumn("ZRDynamicValuesInfo", "CATEGORY"), category, QueryConstants.LIKE);
        criteria = criteria.and(new Criteria(Column.getColumn("ZRDynamicValuesInfo", "PARAM_NAME"), paramname, QueryConstants.LIKE));
        Row record = daob.getRow("ZRDynamicValuesInfo", criteria);
        if (record == null) {
            return null;
        }
        return (String) record.get("PARAM_VALUE");
    }

    /**
     * Keys by parameter name alone, so rows with the same name in different categories overwrite
     * each other. A "Time" value is read as epoch milliseconds and formatted in the user's
     * personalized time format.
     */
    HashMap getZRDynamicValues() throws Exception {
        HashMap dynamicValue = new HashMap();
        DataObject daob = getZRDynamicValuesDO();
        Iterator rows = daob.getRows("ZRDynamicValuesInfo");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if ((row.get("PARAM_VALUE") != null) && "Time".equalsIgnoreCase((String) row.get("PARAM_NAME"))) {
                long syncTime = Long.parseLong((String) row.get("PARAM_VALUE"));
                dynamicValue.put(row.get("PARAM_NAME"), commonUtil.getLongDateToString(syncTime, zrHandler.getUserPersonalizedTimeFormat(this.zrHandler.getUserId())));
            } else {
                dynamicValue.put(row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
            }
        }
        return dynamicValue;
    }

    /**
     * Returns the cached DataObject of all ZRDynamicValuesInfo rows. On a miss it loads the table
     * and adds the result to the cache, tied to that table name.
     */
    DataObject getZRDynamicValuesDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ZRDynamicValuesInfo");
        DataObject daob = (DataObject) CacheManager.getCacheRepository().getFromCache(ZRDYNAMICVALUESINFO, tableNames, true);

        if (daob == null) {
            SelectQuery sq = new SelectQueryImpl(new Table("ZRDynamicValuesInfo"));
            sq.addSelectColumn(new Column("ZRDynamicValuesInfo", "*"));
            zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            daob = this.zrHandler.getDataObject(sq);
            CacheManager.getCacheRepository().addToCache(ZRDYNAMICVALUESINFO, daob, tableNames);
        }
        return daob;
    }

    // getting regular sync status for Recording Data
    boolean isRegualarSyncEnabled() {
        try {
            if (ConfigurationInterface.getConfigDetails("DBID") == null) {
                return false;
            }
            String lastSyncTime = getZReportsZRDynamicValueInfo("LastSuccessfullySync", "Time");
            if (lastSyncTime == null) { // true for initial sync
                return true;
            } else {
                GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeZone());
                cal.setTimeInMillis(Long.valueOf(lastSyncTime));
                // Setting the hour of day to 96 on the lenient calendar rolls the date forward,
                // keeping minutes and seconds. For example, a last success at 15:30 gives a
                // deadline at 00:30 four days later.
                cal.set(GregorianCalendar.HOUR_OF_DAY, 96); // 4*24 = 4 days
                if (cal.getTimeInMillis() >= System.currentTimeMillis()) {
                    // A recent success resets the flag, so a later failure streak sends a new
                    // notice.
                    isNotificationSent.put(this.zrHandler.getCurrentHelpdeskID(), Boolean.FALSE);
                    return true;
                } else {
                    if ((isNotificationSent.get(this.zrHandler.getCurrentHelpdeskID()) == null) || !(isNotificationSent.get(this.zrHandler.getCurrentHelpdeskID()).booleanValue())) {
                        isNotificationSent.put(this.zrHandler.getCurrentHelpdeskID(), Boolean.TRUE);
                        String message = this.zrHandler.getResourceBuldleString("sdp.admin.zreports.syncfailed.continuously.notification.message", new Object[]{ZRMEHandlerConstant.report_server_product_name});
                        String errorMessage = "Zoho Analytics periodic data synchronization is getting failed in past 96 hours continuously, hence the whole Zoho Analytics synchronization process is suspended";
                        stopUploadActivities(Boolean.TRUE, message, errorMessage);
                    }
                }
                return false;
            }
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception while Fetching Regular sync status for Data Recording ", e);
            return false;
        }
    }

    // stopping schedule during 4 days continuous regular sync failure for data recording
    void stopUploadActivities(boolean isStopAllProcess, String message, String errorMessage) throws Exception {
        stopUploadActivities(isStopAllProcess, message, errorMessage, null, null);
    }

    /**
     * Suspends the schedules when stopping everything, marks the tool and sync status "Failed",
     * and sets the initial sync status "false" when stopping everything. It then writes an audit
     * entry and mails a notice. The mail body is the message, a support line, and the error code
     * and description when both are given.
     */
    void stopUploadActivities(boolean isStopAllProcess, String message, String errorMessage, String errorCode, String errorCase) throws Exception {
        stopSchedule(isStopAllProcess);
        setZRToolRunningStatus("Failed");

        String keyErrorCode = this.zrHandler.getResourceBuldleString("sdp.admin.zreports.errordescription");
        String keyErrorCase = this.zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync");
        String errorCodewithErrorcase = null;
        String keyerrorCodewithErrorcase = null;
        // The code text is built only when both errorCode and errorCase are given; if either is
        // null, the mail carries just the message and the support line.
        if ((errorCode != null) && (errorCase != null)) {
            errorCodewithErrorcase = "Error Code : " + errorCode + ", Error Description :" + errorCase;
            keyerrorCodewithErrorcase = keyErrorCode + " " + errorCode + ", " + keyErrorCase + " " + errorCase;
        }
        String uiErrorMessage = message;
        String reportFailureMsg = "sdp.admin.zreports.data.sync.failed";
        if (configInterface.isZROP()) {
            reportFailureMsg = "sdp.admin.mereports.data.sync.failed";
        }
        String msgParameter = this.zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync");
        String subject = this.zrHandler.getResourceBuldleString(reportFailureMsg, new Object[]{this.zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync")});
        String operation = "Initial Data Sync";
        // A regular sync failure changes the mail subject and parameter to the schedule-sync
        // resource strings.
        if (!isStopAllProcess) {
            operation = "Regular Data Sync";
            msgParameter = this.zrHandler.getResourceBuldleString("sdp.admin.zreports.schedule.sync");
            subject = this.zrHandler.getResourceBuldleString(reportFailureMsg, new Object[]{this.zrHandler.getResourceBuldleString("sdp.admin.zreports.schedule.sync")});
        }
        updateSyncStatus("Failed", uiErrorMessage);
        if (isStopAllProcess) {
            updateInitialSyncStatus("false");
        }

        // The audit entry gets the error message as passed in; the code text appended below is not
        // part of it.
        this.zrHandler.populateAuditLog("ZAnalytics", "ZAnalytics_Integ", errorMessage, 1, 4);

        message = message + "<br><br>" + this.zrHandler.getResourceBuldleString("sdp.admin.zreports.support.emailid");
        if (errorCodewithErrorcase != null) {
            errorMessage = errorMessage + " " + errorCodewithErrorcase;
            keyerrorCodewithErrorcase = message + " " + keyerrorCodewithErrorcase;
        } else {
            keyerrorCodewithErrorcase = message;
        }
        commonUtil.sendZRMailNotification(subject, keyerrorCodewithErrorcase);
    }

    /**
     * Empties the four pending tables; each condition matches every row whose key column is not
     * null.
     */
    void removeAllPendingUploadRecords() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PendingUploadRecords", "MODULEID"), null, QueryConstants.NOT_EQUAL);
        DataAccessUtil.getInstance().delete(criteria);
        Criteria c = new Criteria(Column.getColumn("PendingUniquePKModuleRecords", "MODULEID"), null, QueryConstants.NOT_EQUAL);
        DataAccessUtil.getInstance().delete(c);

        Criteria staticDataCri = new Criteria(Column.getColumn("PendingStaticDataRecords", "ID"), null, QueryConstants.NOT_EQUAL);
        DataAccessUtil.getInstance().delete(staticDataCri);
        Criteria staticIDCri = new Criteria(new Column("PendingStaticIDRecords", "ID"), null, QueryConstants.NOT_EQUAL);
        zrHandler.deleteData(staticIDCri);
    }

    /**
     * A false argument leaves both tasks running; true suspends the uploader template and the
     * cleanup template.
     */
    void stopSchedule(boolean isStopRegularSync) throws Exception {
        if (isStopRegularSync) {
            this.zrHandler.suspendTask("ZRScheduleDataUploaderTemplate");
            this.zrHandler.suspendTask("ZRCleanUpScheduleTemplate");
        }
    }

    void setUploadType(String type) {
        getInstantSyncForm().setUploadType(type);
    }

    String getUploadType() {
        return getInstantSyncForm().getUploadType();
    }

    /**
     * Queues the uploader template task on the CommonActivities engine with the helpdesk ID, and
     * with From_Date only when fromDate is non-zero.
     */
    void scheduleZRDataPopulation(long fromDate) throws Exception {
        DataObject ws = null;
        HashMap params = new HashMap();
        if (fromDate != 0L) {
            params.put("From_Date", Long.valueOf(fromDate));
        }
        params.put("Current_Helpdesk", this.zrHandler.getCurrentHelpdeskID());
        ResourcesUtil rUtil = ResourcesUtil.getInstance();
        Scheduler sc = rUtil.getTaskEngine("CommonActivities");
        sc.executeAsynchronously(rUtil.getTaskClassName("ZRScheduleDataUploaderTemplate"), 10L, null, null, new Integer(-1), params, "CommonActivities");
    }

    /**
     * Clears the value of every ZRDynamicValuesInfo row in every category and writes them back in
     * one update; the rows themselves stay.
     */
    public void resetStateDetails() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("ZRDynamicValuesInfo"));
        sq.addSelectColumn(new Column("ZRDynamicValuesInfo", "*"));

        DataObject daob = this.zrHandler.getDataObject(sq);
        Iterator rows = daob.getRows("ZRDynamicValuesInfo");

        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("PARAM_VALUE", null);
            daob.updateRow(row);
        }
        this.zrHandler.updateDataObject(daob);
    }

    /**
     * Updates an existing row only; the first row that matches the category pattern and the exact
     * parameter name must already exist, because no row is inserted. The value "-1" is stored as
     * null. The write goes to the database through the handler and not through the cache.
     */
    public void updateZReportsDynamicValueDetails(String category, String paramname, String paramvalue) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("ZRDynamicValuesInfo"));
        sq.addSelectColumn(new Column("ZRDynamicValuesInfo", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ZRDynamicValuesInfo", "CATEGORY"), category, QueryConstants.LIKE);
        criteria = criteria.and(new Criteria(Column.getColumn("ZRDynamicValuesInfo", "PARAM_NAME"), paramname, QueryConstants.EQUAL));

        sq.setCriteria(criteria);
        DataObject daob = this.zrHandler.getDataObject(sq);
        Row record = daob.getFirstRow("ZRDynamicValuesInfo");
        if ("-1".equalsIgnoreCase(paramvalue)) {
            paramvalue = null;
        }
        record.set("PARAM_VALUE", paramvalue);
        daob.updateRow(record);
        this.zrHandler.updateDataObject(daob);
    }

    /**
     * "Repeat" runs every time hours from now. "At" runs every 24 hours from the given hour. Any
     * other type, or a null time, suspends the upload schedule.
     */
    void enableSchedule(String type, String time) throws Exception {
        Date startTime = null;
        Long time_period = 0L;
        String startDateStr = null;
        Boolean resumeTask = Boolean.valueOf(false);
        GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeZone());
        String timeUnit = "Hours";

        if (("Repeat".equalsIgnoreCase(type)) && (time != null)) {
            time_period = Long.parseLong(time);
            resumeTask = Boolean.valueOf(true);
        } else if (("At".equalsIgnoreCase(type)) && (time != null)) {
            int scheduleHour = Integer.parseInt(time);
            // For example, at 10:xx with "At" 14 the start is 14:00:00 of the previous day; at
            // 16:xx with "At" 9 the start is 09:00:00 today.
            if (scheduleHour >= cal.get(Calendar.HOUR_OF_DAY)) {
                cal.add(Calendar.DAY_OF_WEEK, -1);
            }
            cal.set(Calendar.HOUR_OF_DAY, scheduleHour);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            startTime = cal.getTime();
            resumeTask = Boolean.valueOf(true);
            time_period = 24L;
        }

        if (resumeTask.booleanValue()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            startDateStr = sdf.format(cal.getTime());
            saveScheduleUpload(startDateStr, time_period, timeUnit);
        } else {
            stopScheduleUpload();
        }
    }

    /**
     * Rewrites every Query node as UPDATEADD with a regular-sync query limited by the module's
     * recorded-records subquery, or null when there is none. The file is written once after all
     * nodes, so a failure while building any query leaves it unchanged.
     */
    public void updateModifiedDataPopulationQuery(HashMap records, Long operationTime) throws Exception {
        String fileName = this.zrHandler.getESMDir(this.serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
        Document doc = commonUtil.getAsXMLDoc(fileName);
        NodeList nodeList = doc.getElementsByTagName("Query");
        for (int i = 0; i < nodeList.getLength(); i++) {
            String moduleName = nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
            nodeList.item(i).getAttributes().getNamedItem("importtype").setNodeValue("UPDATEADD");
            nodeList.item(i).getAttributes().getNamedItem("htmlField").setNodeValue(aqb.getHtmlFields(moduleName));
            SelectQuery pkListQuery = null;
            if (records.get(moduleName) != null) {
                pkListQuery = (SelectQuery) records.get(moduleName);
            }
            String query = null;
            try {
                // The node's id attribute must parse as a long; it identifies the module for
                // getRegularSyncQuery.
                query = TableModeler.getInstance().getRegularSyncQuery(moduleName, Long.parseLong(nodeList.item(i).getAttributes().getNamedItem("id").getNodeValue()), pkListQuery, operationTime);
            } catch (Exception e) {
                ZRLogger.log(Level.INFO, "Exception in query construction moduleName :{0}" + moduleName);
                throw e;
            }
            nodeList.item(i).setTextContent(query);
        }
        commonUtil.WriteIntoXMLFile(doc, fileName);
    }

    /**
     * Rewrites every Query node as TRUNCATEADD with a sync query from fromDate. Like the regular
     * variant, the file is written only after every node's query was built.
     */
    public void modifyDataPopulationQuery(long fromDate, boolean isInitialSync) throws Exception {
        String fileName = this.zrHandler.getESMDir(this.serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
        Document doc = commonUtil.getAsXMLDoc(fileName);
        NodeList nodeList = doc.getElementsByTagName("Query");
        for (int i = 0; i < nodeList.getLength(); i++) {
            nodeList.item(i).getAttributes().getNamedItem("importtype").setNodeValue("TRUNCATEADD");
            String moduleName = nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
            nodeList.item(i).getAttributes().getNamedItem("htmlField").setNodeValue(aqb.getHtmlFields(moduleName));
            String query = null;
            try {
                query = TableModeler.getInstance().getSyncQuery(moduleName, fromDate, isInitialSync);
            } catch (Exception e) {
                ZRLogger.log(Level.INFO, "Exception in query construction moduleName :{0}" + moduleName);
                throw e;
            }
            nodeList.item(i).setTextContent(query);
        }
        commonUtil.WriteIntoXMLFile(doc, fileName);
    }

    /**
     * Restores the query file from the reference copy when it is missing, cannot be parsed, or has
     * no Queries element. It then adds a Query node for each integrated module that has none.
     * Tablename is matched without regard to case, and modules with a null ID are skipped.
     */
    public void updateInDatabaseQueriesXML(String fileName) throws Exception {
        File referenceFilename = new File(this.zrHandler.getESMDir(this.serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_REFERENCE_PATH));
        File databaseQueriesXMl = new File(fileName);
        if (!databaseQueriesXMl.exists()) {
            FileUtils.copyFile(referenceFilename, databaseQueriesXMl);
        }
        Document doc = null;
        try {
            doc = commonUtil.getAsXMLDoc(fileName);
        } catch (SAXParseException sax) {
            FileUtils.copyFile(referenceFilename, databaseQueriesXMl);
            doc = commonUtil.getAsXMLDoc(fileName);
        }
        Node queries = doc.getElementsByTagName("Queries").item(0);
        if (queries == null) {
            FileUtils.copyFile(referenceFilename, databaseQueriesXMl);
            doc = commonUtil.getAsXMLDoc(fileName);
            queries = doc.getElementsByTagName("Queries").item(0);
        }

        HashMap modules = DataModeler.getIntegModules();
        Iterator modulesIterator = modules.keySet().iterator();
        String importType = "TRUNCATEADD";
        String databaseName = configInterface.getZRDatabaseName();
        while (modulesIterator.hasNext()) {
            String moduleName = (String) modulesIterator.next();
            Long moduleID = (Long) modules.get(moduleName);
            ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);
            Map mapPKColumn = moduleObj.tableDetails.get(moduleObj.baseTable).otherDetails;
            String matchcols = "";
            // Matching columns are the module's unique columns when set, otherwise its single
            // pkColumn.
            if (mapPKColumn.get("uniqueColumns") != null) {
                matchcols = (String) mapPKColumn.get("uniqueColumns");
            } else {
                matchcols = (String) mapPKColumn.get("pkColumn");
            }
            NodeList nodeList = doc.getElementsByTagName("Query");
            boolean isAvailable = Boolean.FALSE.booleanValue();
            for (int i = 0; i < nodeList.getLength(); i++) {
                String xmlModuleName = nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
                if (xmlModuleName.equalsIgnoreCase(moduleName)) {
                    isAvailable = Boolean.TRUE.booleanValue();
                    break;
                }
            }
            if (!isAvailable) {
                if (moduleID != null) {
                    // New nodes start with no query text; modifyDataPopulationQuery or
                    // updateModifiedDataPopulationQuery fills it later.
                    Element query = doc.createElement("Query");
                    query.setAttribute("dbname", databaseName);
                    query.setAttribute("id", moduleID.toString());
                    query.setAttribute("importtype", importType);
                    query.setAttribute("htmlField", aqb.getHtmlFields(moduleName));
                    query.setAttribute("matchingcols", matchcols);
                    query.setAttribute("selectcols", "");
                    query.setAttribute("skiptop", "");
                    query.setAttribute("tablename", moduleName);

                    queries.appendChild(query);
                }
            }
            // The file is written after each module is checked, not once at the end.
            commonUtil.WriteIntoXMLFile(doc, fileName);
        }
    }

    /**
     * Sets the database name on every Query node; an unparseable file is rebuilt by
     * updateInDatabaseQueriesXML and read again first.
     */
    public void updateDatabaseNameInQueryFile(String databaseName) throws Exception {
        String fileName = this.zrHandler.getESMDir(this.serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
        Document doc = null;
        try {
            doc = commonUtil.getAsXMLDoc(fileName);
        } catch (SAXParseException sax) {
            updateInDatabaseQueriesXML(fileName);
            doc = commonUtil.getAsXMLDoc(fileName);
        }
        NodeList nodeList = doc.getElementsByTagName("Query");
        for (int i = 0; i < nodeList.getLength(); i++) {
            nodeList.item(i).getAttributes().getNamedItem("dbname").setNodeValue(databaseName);
        }
        commonUtil.WriteIntoXMLFile(doc, fileName);
    }

    String getNextUploadTime() throws Exception {
        // The uploader task name is tied to the current helpdesk by its ID suffix.
        return this.zrHandler.getNextScheduleTime("ZRScheduleDataUploader_" + this.zrHandler.getCurrentHelpdeskID());
    }

    void updateLastSuccSynctime(String time) throws Exception {
        updateZReportsDynamicValueDetails("LastSuccessfullySync", "Time", time);
    }

    static String getRootUserEmailID() throws Exception {
        // The root user is the configured EmailID, which is used to build every remote table URI.
        HashMap configData = configInterface.getConfiguredValues();
        return (String) configData.get("EmailID");
    }

    /**
     * Only the value "false" in any letter case means not done; a missing or any other value
     * counts as done.
     */
    public boolean isInitialModelingDone() throws Exception {
        if ("false".equalsIgnoreCase(ConfigurationInterface.getConfigDetails("InitialSync"))) {
            return Boolean.FALSE.booleanValue();
        }
        return Boolean.TRUE.booleanValue();
    }

    public void updateSyncStatus(String status) throws Exception {
        updateSyncStatus(status, null);
    }

    /**
     * The error is always written as well, so a null message clears any earlier error text.
     */
    public void updateSyncStatus(String status, String message) throws Exception {
        updateZReportsDynamicValueDetails("ZRSync", "SyncStatus", status);
        updateZReportsDynamicValueDetails("ZRSync", "SyncError", message);
    }

    String getLastSyncStatus() throws Exception {
        return getZReportsZRDynamicValueInfo("ZRSync", "SyncStatus");
    }

    /**
     * Same rule as isInitialModelingDone: only the stored value "false" returns false.
     */
    boolean getInitialSyncstatus() throws Exception {
        if ("false".equalsIgnoreCase(getZReportsZRDynamicValueInfo("ZRInitialSync", "Status"))) {
            return false;
        }
        return true;
    }

    void updateInitialSyncStatus(String status) throws Exception {
        updateZReportsDynamicValueDetails("ZRInitialSync", "Status", status);
    }
}
