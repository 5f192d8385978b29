/*
 * Runs on a schedule, checks how full the disk is and, on SQL Server, how large the transaction
 * log file is, and mails an HTML warning through DBMonitoring.notifySystemError when a configured
 * threshold is crossed. executeTask first builds the resource bundle held in bnd, then runs the
 * disk check and the log-file check one after the other. Thresholds and the e-mail on/off switch
 * come from StabilityGlobalConfigUtil. On Postgres, each disk check writes the current database
 * size as a system log entry, and getPreviousDayDBSize reads the newest such entry back from the
 * ErrorLog table so a later run can compare sizes.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.perf.DBMonitoring;
import com.calvodex.servicedesk.perf.HeapDumper;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * As a Task, executeTask runs on each scheduled run and stopTask only logs. Per-run state is the
 * bundle in bnd; pattern is fixed.
 */
public class DiskSpaceLogFileSizeNotificationTask implements Task {

    private Logger logger = Logger.getLogger(PerformanceMonitoringTask.class.getName());

    /**
     * Assigned at the start of every executeTask run; each notification method reads it, so none
     * of them can be called before that assignment.
     */
    SDResourceBundle bnd = null;
    /**
     * Whole-name match, so "backup.zip" or "dump.sql" match but "backup.zip.tmp" does not.
     */
    private Pattern pattern = Pattern.compile(".*\\.(sql|zip)");

    @Override
    public void executeTask(TaskContext taskContext) {
        // Each check has its own try block, so an exception in the disk check, such as a
        // non-numeric threshold, is logged and the log-file check still runs.
        try {
            bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            diskSpaceNotification();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Sending Disk usage notification FAILED", e);
        }
        try {
            logFileSizeNotification();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LogFile Size Threshold crossed  notification FAILED ", e);
        }

    }

    @Override
    public void stopTask() throws TaskExecutionException {
        logger.log(Level.INFO, "stop task called for diskspace and logfilesize notification");
    }

    /**
     * Measures used space as a whole percentage of the disk and, above the threshold, builds an
     * HTML mail whose sections depend on Postgres size, heap dumps and leftover backup files.
     * Sends only when performance e-mail is enabled.
     */
    public void diskSpaceNotification() throws Exception {
        logger.log(Level.INFO, "Going to check disk usage... ");

        File home = this.getCurrentDrive();
        // Unless os.name equals "windows" ignoring case, the disk measured is the one holding the
        // application root directory instead of the root of the working directory.
        if (!System.getProperty("os.name").equalsIgnoreCase("windows")) {
            home = new File(SDDataManager.getInstance().getRootDir());
        }

        String dbname = ConnectionUtil.getDBName();
        String homeFolder = "ServiceDesk";
        // Later checks overwrite earlier ones, so an MSP license wins over an SCP license, which
        // wins over the asset build.
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            homeFolder = "AssetExplorer";
        }
        if (ServiceDeskUtil.isSCPLicense()) {
            homeFolder = "SupportCenterPlus";
        }
        if (ServiceDeskUtil.isMSPLicense()) {
            homeFolder = "MSPDesk";
        }
        String separator = File.separator;
        boolean isPostgres = false;
        Long dbSize = 0L;
        // dbSize stays 0 for any other database server, and isPostgres gates both the database
        // section of the mail and the size entry written at the end.
        if (ConnectionUtil.getActiveDBServer().equalsIgnoreCase("postgres")) {
            dbSize = DBMonitoring.getInstance().getDBSize();
            isPostgres = true;

        }
        Long freeSpace = home.getFreeSpace();
        Long totalSpace = home.getTotalSpace();
        // A total space of zero would make the percentage division below throw
        // ArithmeticException, which executeTask logs.
        Long occupiedSpace = totalSpace - freeSpace;

        int diskSpaceThreshold = Integer.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("DiskSizeThreshold", "DiskSpaceNotification"));
        // Any configured value outside 1 to 100 falls back to 80 percent.
        if (diskSpaceThreshold < 1 || diskSpaceThreshold > 100) {
            diskSpaceThreshold = 80;
            logger.log(Level.INFO, "Invalid Disk usage threshold. Setting threshold to default value.");
        }
        // Integer division truncates: with 500 GB total and 90 GB free, occupied is 410 GB,
        // 41000/500 = 82, which exceeds 80; 80.9 percent truncates to 80 and does not.
        if (((occupiedSpace * 100) / totalSpace) > diskSpaceThreshold) {
            logger.log(Level.INFO, "Crossed Disk usage threshold. Going to send notification. ");
            logger.log(Level.INFO, "Of total {0} GB in drive {1}, available free space is {2} GB.", new Object[]{String.format("%.2f", ((double) totalSpace / (1024 * 1024 * 1024))), home, String.format("%.2f", ((double) freeSpace / (1024 * 1024 * 1024)))});
            boolean isNotificationRequired = Boolean.parseBoolean(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("ISENABLED", "PerformanceEmailNotification"));
            if (isNotificationRequired) {
                String title = bnd.getString("sdp.notification.diskspacethreshold.warning");
                StringBuilder content = new StringBuilder(bnd.getString("sdp.notification.diskspacethreshold.content1", new Object[]{"<p style=\"margin-bottom: 10px; margin-top: 0;\">", "</p>"}));
                content.append("Disk Drive: " + home + "<br>Available Free Space: " + String.format("%.2f", ((double) freeSpace / (1024 * 1024 * 1024))) + " GB<br> Total Space " + String.format("%.2f", ((double) totalSpace / (1024 * 1024 * 1024))) + " GB");
                // The database section is only added when the active server is Postgres and the
                // persistence configuration value StartDBServer is true.
                if (isPostgres && Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("StartDBServer"))) {
                    boolean displayDatabaseInfoContent = true;
                    Long MEGA = (1024 * 1024l);
                    Long[] previousDayDBSize = getPreviousDayDBSize();
                    // Both sizes are converted to whole megabytes before subtracting; a recorded
                    // 30000 MB against a current 15000 MB gives 15000, above 10240, so the shrink
                    // section is added and the content2 heading is marked as already shown.
                    if (previousDayDBSize[0] != null && ((previousDayDBSize[0] / MEGA) - (dbSize / MEGA) > 10240)) {
                        content.append(bnd.getString("sdp.notification.diskspacethreshold.content2", new Object[]{"<p style=\"margin-bottom: 10px; margin-top:20px\"><strong>", "</strong></p>"}));
                        displayDatabaseInfoContent = false;
                        content.append(bnd.getString("sdp.notification.diskspacethreshold.content3", new Object[]{"<p style=\"margin-bottom: 10px; margin-top: 0; line-height: 1.5;\">", dbname, (dbSize / MEGA), new Date(previousDayDBSize[1]), "<br>"}));

                    }
                    // The data directory is looked up at ../pgsql/data relative to the working
                    // directory; if it is absent its size stays 0 and the next check cannot pass.
                    File pg_dataDirectory = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "pgsql" + File.separator + "data" + File.separator);
                    Long pg_dataDirectorySize = 0l;
                    if (pg_dataDirectory.exists()) {
                        pg_dataDirectorySize = (FileUtils.sizeOfDirectory(pg_dataDirectory) / MEGA);
                    }
                    Long occupiedSpaceInMB = (occupiedSpace / MEGA);
                    // Example: a 60000 MB data directory on a disk with 100000 MB occupied is 60
                    // percent, above 50, so the data-directory text and the five largest tables
                    // are appended.
                    if (((pg_dataDirectorySize * 100) / occupiedSpaceInMB) > 50) {
                        // Keeps the content2 heading from appearing twice when the shrink section
                        // above already added it.
                        if (displayDatabaseInfoContent) {
                            content.append(bnd.getString("sdp.notification.diskspacethreshold.content2", new Object[]{"<p style=\"margin-bottom: 10px; margin-top:20px\"><strong>", "</strong></p>"}));
                        }
                        content.append(bnd.getString("sdp.notification.diskspacethreshold.content4", new Object[]{"<br>", homeFolder, separator, (pg_dataDirectorySize), "</p>"}));
                        content.append(bnd.getString("sdp.notification.diskspacethreshold.content5", new Object[]{"<p style=\"margin-bottom: 10px; margin-top: 0; line-height: 1.5;\"><br><br>", dbname, "</p>"}));

                        // Lists at most five user tables ordered by total relation size, largest
                        // first, with the size formatted by pg_size_pretty.
                        String tableQuery = "select relname as tablename,pg_size_pretty(pg_total_relation_size(relid)) as total_size from pg_catalog.pg_statio_user_tables order by pg_total_relation_size(relid) desc limit 5;";
                        content.append(SDQueryExecutor.execQuery(tableQuery, new SDQueryExecutor.SDDataSetTransformer<String>() {
                            @Override
                            public String transform(DataSet dbDataSet) throws SQLException {
                                StringBuilder text = new StringBuilder("<table  border=\"2\"><tr>");
                                // Each result row becomes one table row of name and size; with no
                                // rows only the table's opening and closing tags are returned.
                                while (dbDataSet.next()) {
                                    text.append("<td>" + dbDataSet.getAsString("tablename") + "</td><td>" + dbDataSet.getValue("total_size") + "</td></tr>");
                                }
                                return text.toString() + "</table>";
                            }
                        }));

                    }
                }
                // Heap dumps and backup files share the content6 heading; this flag ensures it is
                // written only once.
                boolean displayPossibleJunkContent = true;

                // Heap dumps are counted in the working directory and, if it exists, in its
                // HeapDump subdirectory.
                int heapFilesCount = HeapDumper.getInstance().findHeapDumpFiles(System.getProperty("user.dir"));
                String heapDumpdirectory = System.getProperty("user.dir") + File.separator + "HeapDump" + File.separator;
                if (new File(heapDumpdirectory).exists()) {
                    heapFilesCount = heapFilesCount + HeapDumper.getInstance().findHeapDumpFiles(heapDumpdirectory);
                }
                if (heapFilesCount > 0) {
                    content.append(bnd.getString("sdp.notification.diskspacethreshold.content6", new Object[]{"<p style=\"margin-top:20px; margin-bottom: 10px; line-height: 1.5;\"><strong>", homeFolder, "</strong></p>"}));
                    displayPossibleJunkContent = false;
                    content.append(bnd.getString("sdp.notification.diskspacethreshold.content7", new Object[]{"<p style=\"margin-bottom: 10px; margin-top: 0; line-height: 1.5;\">", homeFolder, separator}));
                }
                int failedBackUpFilesCount = 0;
                File[] files = (new File(System.getProperty("user.dir") + File.separator + ".." + File.separator)).listFiles();
                // The loop stops at the first .sql or .zip file in the parent of the working
                // directory, so the count is only ever 0 or 1 and acts as a presence flag.
                for (int numberOfFile = 0; numberOfFile < files.length; numberOfFile++) {
                    if (pattern.matcher(files[numberOfFile].getName()).matches()) {
                        failedBackUpFilesCount++;
                        break;
                    }
                }
                if (failedBackUpFilesCount > 0) {
                    if (displayPossibleJunkContent) {
                        content.append(bnd.getString("sdp.notification.diskspacethreshold.content6", new Object[]{"<p style=\"margin-top:20px; margin-bottom: 10px; line-height: 1.5;\"><strong>", homeFolder, "</strong></p>"}));
                    }
                    // The support contact put in the message differs for the asset build.
                    String supportMail = "desk-support@vendor.example";
                    if (MDHSettings.getInstance().isAssetBuild()) {
                        supportMail = " asset-support@vendor.example";
                    }
                    content.append(bnd.getString("sdp.notification.diskspacethreshold.content8", new Object[]{"<br>", homeFolder, supportMail, "</p>"}));
                }
                content.append(bnd.getString("sdp.notification.diskspacethreshold.content9", new Object[]{"<p style=\"margin-top:20px; margin-bottom: 20px; line-height: 1.5;\">", diskSpaceThreshold, "</p>"}));
                content.append(bnd.getString("sdp.notification.common.configure", new Object[]{"<p style=\"margin-bottom: 10px; margin-top: 0; line-height: 1.5;\">"}));
                // The closing settings hint differs when more than one help desk is configured in
                // an MDH setup.
                if (MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().getAllHelpdeskNames().size() > 1) {
                    content.append(bnd.getString("sdp.notification.common.performancesettings.inesm", new Object[]{"<br><strong>", homeFolder, "</strong></p>"}));
                } else {
                    content.append(bnd.getString("sdp.notification.common.performancesettings.innonesm", new Object[]{"<br><strong>", homeFolder, "</strong></p>"}));
                }
                // Sending happens only after all sections are appended, so an exception while
                // building content means no mail is sent.
                DBMonitoring.getInstance().notifySystemError(title, content.toString());
                logger.log(Level.INFO, "Disk Space Notification email notification sent");

                ServiceDeskUtil.getInstance().populateSystemLog("Performance", "DiskUsage", "Disk Usage crossed threshold.E-mail sent.", "Threshold crossed.", 2, 1);
                // dbSize is written as a decimal string; it is 0 unless the active server is
                // Postgres.
                ServiceDeskUtil.getInstance().populateSystemLog("Database", "DBSize", "" + dbSize + "", "Daily schedule", 2, 1);
            }

        } else {
            logger.log(Level.INFO, "Disk usage under threshold ");
        }
        // This entry is written on every Postgres run, whether or not the threshold was crossed,
        // and is what getPreviousDayDBSize reads on a later run.
        if (isPostgres) {
            ServiceDeskUtil.getInstance().populateSystemLog("Database", "DBSize", "" + dbSize + "", "Daily schedule", 2, 1);
        }

    }

    /**
     * Only acts on SQL Server: compares the log file size from getGrowthandSize with the
     * configured megabyte threshold and mails advice that depends on the recovery model.
     */
    public void logFileSizeNotification() throws Exception {

        // Long.valueOf throws on a missing or non-numeric setting, which ends the check and is
        // logged by executeTask.
        long logFileThresholdinMB = Long.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("LogFileSizeThreshold", "LogFileSizeNotification"));
        // log file size is compared in 8 KB units
        long logFileThreshold = ((logFileThresholdinMB * 1024) / 8);
        if ("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
            String databaseName = ConnectionUtil.getDBName();
            HashMap sqlDetails = DBMonitoring.getInstance().getGrowthandSize();
            // LOGFILE_SIZE must be a numeric string in 8 KB units; with a 5120 MB threshold,
            // logFileThreshold is 5120*1024/8 = 655360, and a size of 655360 or more triggers.
            long size = Long.valueOf((String) sqlDetails.get("LOGFILE_SIZE"));
            if (size >= logFileThreshold) {
                logger.log(Level.INFO, "Log File Size crossed threshold going to send notification");
                // Multiplying by 8 and dividing by 1024 turns the 8 KB units back into whole
                // megabytes, so 700000 units reports 5468 MB.
                logger.log(Level.INFO, "The size of ldf file is {0} MB and the size of the threshold is {1} MB for Database {2}.", new Object[]{(size * 8) / 1024, logFileThresholdinMB, databaseName});
                boolean isNotificationRequired = Boolean.parseBoolean(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("ISENABLED", "PerformanceEmailNotification"));
                if (isNotificationRequired) {
                    String title = bnd.getString("sdp.notification.logfilethreshold.warning");
                    StringBuilder content = new StringBuilder();
                    logger.log(Level.INFO, "Going to get RecoveryModel...");
                    String recoveryModel = DBMonitoring.getInstance().getRecoveryModel();
                    content.append(bnd.getString("sdp.notification.logfilethreshold.content1", new Object[]{"<p style=\"margin-bottom: 10px; margin-top:20px\">", recoveryModel, "</p>"}));
                    content.append("LDF File Size: " + (size * 8) / 1024 + " MB <br>Threshold: " + logFileThresholdinMB + " MB<br>Database: " + databaseName);

                    // SIMPLE recovery gets a single advice paragraph; any other model also reports
                    // the last backup time.
                    if (recoveryModel.equalsIgnoreCase("SIMPLE")) {
                        content.append(bnd.getString("sdp.notification.logfilethreshold.content2", new Object[]{"<p style=\"margin-bottom: 10px; margin-top: 0;\">", "</p>"}));
                    } else {
                        String logFileBackUpTime = DBMonitoring.getInstance().getLastBackupTime();
                        // A null or blank backup time is shown as the bundle's not-available text.
                        if (logFileBackUpTime == null || logFileBackUpTime.trim().equals("")) {
                            logFileBackUpTime = bnd.getString("sdp.common.na");
                        }

                        content.append(bnd.getString("sdp.notification.logfilethreshold.content3", new Object[]{"<p style=\"margin-top:20px; margin-bottom: 20px;\">", logFileBackUpTime, "</p>"}));
                        content.append(bnd.getString("sdp.notification.logfilethreshold.content4", new Object[]{"<p style=\"margin-bottom: 10px; margin-top: 0; line-height: 1.5;\">", "<br>", "</p>"}));
                    }

                    logger.log(Level.INFO, "Going to send email notification...");
                    // Unlike the disk check, only the asset build changes this folder name here.
                    String homeFolder = "ServiceDesk";
                    if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                        homeFolder = "AssetExplorer";
                    }
                    content.append(bnd.getString("sdp.notification.logfilethreshold.content5", new Object[]{"<p style=\"margin-bottom: 10px; margin-top: 20px; line-height: 1.5;\"><br><br><br>", logFileThresholdinMB, "</p>"}));
                    content.append(bnd.getString("sdp.notification.common.configure"));
                    if (MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().getAllHelpdeskNames().size() > 1) {
                        content.append(bnd.getString("sdp.notification.common.performancesettings.inesm", new Object[]{"<br><strong>", homeFolder, "</strong></p>"}));
                    } else {
                        content.append(bnd.getString("sdp.notification.common.performancesettings.innonesm", new Object[]{"<br><strong>", homeFolder, "</strong></p>"}));
                    }
                    DBMonitoring.getInstance().notifySystemError(title, content.toString());
                    ServiceDeskUtil.getInstance().populateSystemLog("Performance", "Database", "Log file size crossed threshold.E-mail sent.", "Threshold crossed.", 3, 1);
                    logger.log(Level.INFO, "Log File Notification email notification sent");
                }
            } else {
                logger.log(Level.INFO, "LogFileSizeNotification SKIPPED Didn't cross threshold");
            }
        } else {
            logger.log(Level.INFO, "checking LogFileSize SKIPPED Non SQL Server");
        }
    }

    /**
     * Compares the averages of four file operations from CheckDiskIO with their configured
     * thresholds and, if any average is higher, mails a table of every operation with its average,
     * threshold and status.
     */
    public void diskIOCheck() throws Exception {
        ArrayList<FileOperations> fileOperations = CheckDiskIO.getInstance().checkDiskIOStart();
        // Thresholds are added in the order Open, WriteandRead, Close, Delete, and are matched to
        // fileOperations by index, so the list from checkDiskIOStart must use the same order and
        // have at least four entries.
        ArrayList<Integer> threshold = new ArrayList<Integer>(4);
        threshold.add(Integer.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Open", "diskIO")));
        threshold.add(Integer.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("WriteandRead", "diskIO")));
        threshold.add(Integer.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Close", "diskIO")));
        threshold.add(Integer.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Delete", "diskIO")));
        // A strictly greater average on any one operation is enough to send the mail.
        if (fileOperations.get(0).average() > threshold.get(0) || fileOperations.get(1).average() > threshold.get(1) || fileOperations.get(2).average() > threshold.get(2) || fileOperations.get(3).average() > threshold.get(3)) {
            String title = bnd.getString("sdp.notification.diskio.subject");
            StringBuilder content = new StringBuilder(bnd.getString("sdp.notification.diskio.content1"));
            content.append(bnd.getString("sdp.notification.diskio.content2"));
            content.append(bnd.getString("sdp.notification.diskio.content3"));
            content.append("<table  border=\"2\"><tr>");
            content.append("<tr><th>" + bnd.getString("sdp.notification.diskio.header1") + "</th><th>" + bnd.getString("sdp.notification.diskio.header2") + "</th><th>" + bnd.getString("sdp.notification.diskio.header3") + "</th><th>" + bnd.getString("sdp.notification.diskio.header4") + "</th></tr>");
            for (int count = 0; fileOperations.size() > count; count++) {
                // Status uses status1 only when the average is below the threshold, so an average
                // equal to the threshold, which did not trigger the mail, still shows status2.
                content.append("<tr><td>" + bnd.getString("sdp.notification.diskio.operation" + (count + 1)) + "</td><td>" + fileOperations.get(count).average() + "</td><td>" + threshold.get(count) + "</td><td>" + ((fileOperations.get(count).average() < threshold.get(count)) ? bnd.getString("sdp.notification.diskio.status1") : bnd.getString("sdp.notification.diskio.status2")) + "</td></tr>");
            }
            content.append("</table>");
            DBMonitoring.getInstance().notifySystemError(title, content.toString());
            ServiceDeskUtil.getInstance().populateSystemLog("Performance", "DISKIO", "Status Bad E-mail sent.", "DISKIO Status Check", 3, 1);
        }

    }

    /**
     * Walks up from the absolute working directory to the file-system root, for example from
     * C:\app\bin to C:\, or to / on Unix-like systems.
     */
    public File getCurrentDrive() {
        File file = new File(".").getAbsoluteFile();
        File root = file.getParentFile();
        while (root.getParentFile() != null) {
            root = root.getParentFile();
        }
        return root;
    }

    /**
     * Returns a two-element array of the newest Database/DBSize ErrorLog entry: element 0 is
     * MESSAGE parsed as a size in bytes, element 1 is OCCURREDTIME in milliseconds. Both are null
     * when no such entry exists.
     */
    public Long[] getPreviousDayDBSize() throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ErrorLog"));
        sqImpl.addSelectColumn(Column.getColumn("ErrorLog", "MESSAGE"));
        sqImpl.addSelectColumn(Column.getColumn("ErrorLog", "ERRORLOGID"));
        sqImpl.addSelectColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"));
        Criteria crit = new Criteria(Column.getColumn("ErrorLog", "ERRORMODULE"), "Database", 0);
        crit = crit.and(new Criteria(Column.getColumn("ErrorLog", "SUBERRORMODULE"), "DBSize", 0));
        sqImpl.setCriteria(crit);
        // Sorting OCCURREDTIME descending with a range of one row keeps only the most recent
        // entry.
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"), false));
        sqImpl.setRange(new Range(0, 1));
        DataObject dob = DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dob.getRows("ErrorLog");
        Long[] previousDayDBSize = new Long[2];
        if (it.hasNext()) {
            Row r = (Row) it.next();
            // MESSAGE must hold a plain number; the caller divides it by MEGA just as it does
            // dbSize, so it is treated as bytes.
            previousDayDBSize[0] = Long.valueOf((String) r.get("MESSAGE"));
            previousDayDBSize[1] = (Long) r.get("OCCURREDTIME");
        }
        return previousDayDBSize;
    }

}
