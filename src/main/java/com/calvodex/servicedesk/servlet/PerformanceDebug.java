/*
 * Exposes an HTTP diagnostic endpoint that gathers runtime evidence on demand: thread dumps,
 * in-use connection dumps, running and blocking database queries, index fragmentation, CPU and
 * memory figures, disk IO timings and heap dumps. doGet dispatches on the "operation" parameter,
 * while doPut clears two health flags in the stability config. The shared collection path,
 * collectPerformanceLogsAsync, runs each collector through runInNewThread, which either waits for
 * the worker thread or lets it run alongside the caller. Every collector writes to its own named
 * logger rather than to the response. checkTooFrequent throttles the asynchronous path with a
 * doubling back-off held in static fields guarded by LOCK.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.db.adapter.ResultSetAdapter;
import com.adventnet.ds.DSUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.calvodex.servicedesk.perf.HeapDumper;
import com.calvodex.servicedesk.perf.PerformanceUtil;
import com.calvodex.servicedesk.perf.monitoring.SystemMonitor;
import com.calvodex.servicedesk.perf.monitoring.SystemMonitorFactory;
import com.calvodex.servicedesk.perf.task.CPUMonitor;
import com.calvodex.servicedesk.perf.task.CheckDiskIO;
import com.calvodex.servicedesk.perf.task.FileOperations;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.task.QueryMonitoringTask;
import com.calvodex.servicedesk.tools.TableDataCount;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.sun.management.OperatingSystemMXBean;
import com.zoho.mickey.db.RunningQueries;
import com.zoho.sas.container.ThreadInformation;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class PerformanceDebug extends HttpServlet {

    /**
     * General logger for this class; all swallowed exceptions from doInTryCatch and the collectors
     * end up here.
     */
    private static final Logger LOGGER = Logger.getLogger(PerformanceDebug.class.getName());

    /**
     * The time at which the performance logs were last dumped.
     */
    private static volatile long lastDumpTime = 0L;

    /**
     * The performance logs are dumped at most once in this amount of milliseconds.
     */
    private static volatile int exponentialBackout = 60_000;

    /**
     * Monitor for checkTooFrequent, so only one caller at a time can claim a dump slot and update
     * lastDumpTime and exponentialBackout together.
     */
    private static final Object LOCK = new Object();

    /**
     * Each kind of dump gets its own named logger, so thread dumps, connection dumps, running
     * queries, fragmentation, stuck queries and CPU figures can be routed to separate log outputs.
     */
    private static Logger tdLogger = Logger.getLogger(ThreadInformation.class.getName());
    private static Logger cdLogger = Logger.getLogger("ConnectionDump");
    private static Logger runningQueryLogger = Logger.getLogger(RunningQueries.class.getName());
    private static Logger fragmentationRatioLogger = Logger.getLogger("FragmentationRatio");
    private static Logger stuckQueryLogger = Logger.getLogger("StuckQueries");
    private static final Logger CPUMEMSTATISTICSLOGGER = Logger.getLogger("CPUMemStatistics");

    /**
     * Chooses one diagnostic from the exact, case-sensitive "operation" value; a missing or
     * unmatched value falls through to the full synchronous collection at the end.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        if ("checkdiskio".equals(request.getParameter("operation"))) {
            // Uses the one-argument doInTryCatch, so a disk IO failure is only logged and the
            // response body may be left empty.
            doInTryCatch(() -> checkDiskIO(response));
        } else if ("collectQueryMonitoring".equals(request.getParameter("operation"))) {
            doInTryCatch(() ->{
                // Kept as the reply when the active server is neither Postgres nor SQL Server,
                // since only those two branches replace it.
                String message = "This operation is possible only for Postgres and SQL Server databases";
                String dbName = ConnectionUtil.getActiveDBServer();
                if("postgres".equalsIgnoreCase(dbName)){
                    message = QueryMonitoringTask.collectPGStatQueries();
                }else if("mssql".equalsIgnoreCase(dbName)){
                    message = QueryMonitoringTask.collectMSSQLStatQueries();
                }
                response.getWriter().write(message);
            });
        } else if("checkmemory".equals(request.getParameter("operation"))) {
            // Uses the variant that redirects to the error page when checkMemory or the stats
            // collection throws.
            doInTryCatch(() -> {
                checkMemory(response);
                // Passing false starts the CPU and memory logging on a separate thread, so the
                // HTML page is not held back by it.
                collectCpuAndMemoryStats(false);
            },response);
        } else if("createheapdump".equals(request.getParameter("operation"))) {
            doInTryCatch(() -> {
                LOGGER.log(Level.INFO, "Going to generate heapdump");
                HeapDumper.getInstance().dumpHeap();
                // Goes through the throttled path, so repeated heap dump requests within the
                // back-off window still produce a heap dump but skip the extra log collection.
                collectPerformanceLogsAsync("Heap Dump Invocation", false);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Performance",
                        "Heap Dump has been generated and added to folder bin/HeapDump","Invoked through URL",2,1);
                LOGGER.log(Level.INFO, "heapdump generated");
                response.getWriter().println("HeapDump Created in " + (ServiceDeskUtil.getInstance().isAssetBuild() ? "AssetExplorer" : "ServiceDesk") + "/bin/HeapDump/");
            },response);
        } else if ("getfragmentationratio".equals(request.getParameter("operation"))) {
            doInTryCatch(() -> {
                String message = "This operation is possible only for SQL database";
                String dbName = ConnectionUtil.getActiveDBServer();
                if ("mssql".equalsIgnoreCase(dbName)) {
                    message = getFragmentationRatio();
                }
                response.setContentType("text/html");
                response.getWriter().println(message);
            });
        } else if ("rqalldb".equals(request.getParameter("operation"))) {
            doInTryCatch(() -> {
                String message = "This operation is possible only for SQL database";
                String dbName = ConnectionUtil.getActiveDBServer();
                if("mssql".equalsIgnoreCase(dbName)) {
                    // Synchronous collection with health meter forced and isAllDBNeeded true, so
                    // the running-query SQL is not filtered to this application's database.
                    collectPerformanceLogs(true, true);
                    message = "Running queries of all DB of mssql server is generated.";
                }
                response.setContentType("text/html");
                response.getWriter().println(message);
            });
        } else if ("collectRunningQueries".equals(request.getParameter("operation"))) {
            doInTryCatch(() -> {
                // Running Queries
                cdLogger.info("Going to collect Running Queries. Cause : collectRunningQueries URL.");
                // The join flag is true, so this request waits for both query snapshots and the 10
                // second pause between them before the message below is written.
                runInNewThread(true, () -> generateTwoRunningQueries(false));
                String message = "Running Queries have been generated.";
                cdLogger.info("Running Queries collected successfully.");
                response.setContentType("text/html");
                response.getWriter().println(message);
            });
        } else if("collectConnectionDump".equals(request.getParameter("operation"))) {
            doInTryCatch(() -> {
                //Connection Dump
                cdLogger.info("Going to collect Connection Dump. Cause : collectConnectionDump URL.");
                // Joined as well, so the reply comes only after both connection dumps and their 10
                // second gap.
                runInNewThread(true, PerformanceDebug :: generateTwoConnectionsDumps);
                String message = "Connection Dump has been generated.";
                cdLogger.info("Connection Dump collected successfully.");
                response.setContentType("text/html");
                response.getWriter().println(message);
            });
        } else if("collectThreadDump".equals(request.getParameter("operation"))) {
            doInTryCatch(() -> {
                // Thread Dump
                cdLogger.info("Going to collect Thread Dump. Cause : collectThreadDump URL.");
                // Joined, so the request blocks for three thread dumps with two 5 second pauses,
                // about 10 seconds in all.
                runInNewThread(true, PerformanceDebug :: generateThreeThreadDumps);
                String message = "Thread Dump has been generated.";
                cdLogger.info("Thread Dump collected successfully.");
                response.setContentType("text/html");
                response.getWriter().println(message);
            });
        } else if("CpuMemStats".equals(request.getParameter("operation"))){
            // CPU and Memory stats
            collectCpuAndMemoryStats(false);
            CPUMonitor.findHighCPUThreads();
            cdLogger.info("CPUMonitoring and CpuMemStats collected successfully.");
            String message = "CPU Memory Statistics has been generated.";
            response.setContentType("text/html");
            response.getWriter().println(message);
        } else {
            // With healthMeter true, the health meter is regenerated on every call of this default
            // branch, whatever LastCollectedDateTime holds.
            collectPerformanceLogs(true, false);
            String msg = "Successfully generated debug log files. Please zip the 'logs' folder present in the ServiceDesk folder and send it to ";
            // The support address appended depends on the license type; the MSP check comes first,
            // so it wins if both checks could be true.
            if(ServiceDeskUtil.isMSPLicense()) {
                msg += "'msp-support@helpdesk.example'.";
            }else if (ServiceDeskUtil.isSCPLicense()) {
                msg += "'center-support@helpdesk.example'.";
            }
            else {
                msg += "'support@helpdesk.example'.";
            }
            response.getWriter().write(msg);
        }
    }

    /**
     * Clears the OOM or NMC health flag and stamps the time it was cleared, then replies with a
     * JSON attachment.
     */
    public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        PrintWriter out = response.getWriter();
        response.setContentType("application/json");
        // Makes browsers treat the reply as a download named PerfDebug.json rather than rendering
        // it.
        response.setHeader("Content-disposition", "attachment; filename=" +"PerfDebug.json");
        JSONObject responseJSON = new JSONObject();

        if("resolveOOM".equals(request.getParameter("operation"))) {
            doInTryCatch(() -> {
                // The flag is set to "false" first and the cleared time written second, in the
                // same MM-dd-yyyy HH:mm:ss pattern that collectPerformanceLogsAsync uses when
                // parsing stored dates.
                StabilityGlobalConfigUtil.getInstance().updateStabilityGlobalConfigValue("OOM", "HealthMeter", "false");
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                java.util.Date currentDate = new java.util.Date();
                StabilityGlobalConfigUtil.getInstance().updateStabilityGlobalConfigValue("OOMClearedDateTime", "HealthMeter", sdf.format(currentDate));
                responseJSON.put("operation", "Clear OOM");
            });
        } else if("resolveNMC".equals(request.getParameter("operation"))) {
            doInTryCatch(() -> {
                StabilityGlobalConfigUtil.getInstance().updateStabilityGlobalConfigValue("NMC", "HealthMeter", "false");
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                java.util.Date currentDate = new java.util.Date();
                StabilityGlobalConfigUtil.getInstance().updateStabilityGlobalConfigValue("NMCClearedDateTime", "HealthMeter", sdf.format(currentDate));
                responseJSON.put("operation", "Clear NMC");
            });
        }
        // Added after the branches for every request, so an unknown or missing operation still
        // gets status success with no "operation" key.
        responseJSON.put("status", "success");
        out.print(responseJSON);
    }

    /**
     * Synchronous entry point: the throttle is bypassed and every worker thread is joined, so the
     * caller returns only after all dumps finish.
     */
    public static void collectPerformanceLogs(boolean healthMeter, boolean isAllDBNeeded) {
        collectPerformanceLogsAsync(false, true, "URL invoked", healthMeter, isAllDBNeeded);
    }

    /**
     * Dump the performance logs asynchronously.
     */
    public static void collectPerformanceLogsAsync(String cause, boolean healthMeter) {
        // Throttled and not joined, so the dump threads run alongside the caller; the health meter
        // and table count steps below still run on the calling thread.
        collectPerformanceLogsAsync(true, false, cause, healthMeter, false);
    }

    /**
     * Shared collection sequence; checkTooFrequent decides whether to run at all, and
     * joinCurrentThread decides whether the collectors run one after another or overlap.
     */
    private static void collectPerformanceLogsAsync(boolean checkTooFrequent, boolean joinCurrentThread, String cause, boolean healthMeter, boolean isAllDBNeeded) {
        // The short-circuit means checkTooFrequent, which updates the back-off state, is only
        // called on the throttled path.
        if(checkTooFrequent && checkTooFrequent()) {
            // Logs the window after checkTooFrequent may have changed it, in whole seconds; for
            // example 120000 ms is logged as 120.
            cdLogger.log(Level.INFO, "Skipping to dump performance logs for {0} seconds from last dump.", exponentialBackout / 1000);
            return;
        }

        cdLogger.log(Level.INFO, "Going to dump performance logs. Cause : {0}", cause);

        // CPU and Memory stats
        collectCpuAndMemoryStats(joinCurrentThread);
        CPUMonitor.findHighCPUThreads();

        // Running Queries
        runInNewThread(joinCurrentThread, () -> generateTwoRunningQueries(isAllDBNeeded));

        //Connection Dump
        runInNewThread(joinCurrentThread, PerformanceDebug :: generateTwoConnectionsDumps);

        // Thread Dump
        runInNewThread(joinCurrentThread, PerformanceDebug :: generateThreeThreadDumps);
        // Guarded separately, so a failure looking up the active server only skips the
        // fragmentation step and the rest of the sequence still runs.
        try{
            // Fragmentation ratio
            String dbName = ConnectionUtil.getActiveDBServer();
            if("mssql".equalsIgnoreCase(dbName)) {
                // The fragmentation HTML returned by getFragmentationRatio is dropped here; only
                // its JSON log entry remains from this path.
                runInNewThread(joinCurrentThread, PerformanceDebug::getFragmentationRatio);
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception in PerformanceDebug while getting ActiveDBserver", e);
        }

        /*
            Health Meter Log from SystemInfoUtil
         */
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        java.util.Date currentDate = new java.util.Date();

        /*
            HealthMeter generation logic
            Generate if one of the following conditions is satisfied
            [ 1. Has been requested by the caller
              2. LastCollectedDateTime value is empty ]
         */
        try {
            String lastHealthMeter = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("LastCollectedDateTime", "HealthMeter");
            // An empty stored value means no health meter has ever been collected; a value that
            // doesn't match the pattern throws ParseException and skips this block through the
            // catch.
            java.util.Date lastHealthMeterDateTime = !lastHealthMeter.isEmpty() ? sdf.parse(lastHealthMeter) : null;

            if(healthMeter || lastHealthMeterDateTime == null){
                LOGGER.log(Level.INFO, "Going to generate healthMeter");

                // SystemInfoUtil is looked up by name at run time, so a missing class or method
                // only ends up in the catch below.
                Class systemInfoClass = Class.forName("com.calvodex.servicedesk.tools.SystemInfoUtil");
                Method m = systemInfoClass.getDeclaredMethod("getInstance", (Class[]) null);
                // The null target works because getInstance is invoked as a static method.
                Object obj = m.invoke(null, (Object[]) null);

                Class[] args = new Class[2];
                args[0] = String.class;
                args[1] = HttpServletRequest.class;
                m = systemInfoClass.getDeclaredMethod("getSystemProperties", args);
                Object[] params = new Object[2];
                params[0] = "ALLINFO";
                params[1] = null;
                // Asks for all system properties with a null request, so the call does not depend
                // on an HTTP request.
                m.invoke(obj, params);

                ServiceDeskUtil.getInstance().populateSystemLog("Performance", "URL invocation", "Health Meter generated", "Performance debug URL invoked", 2, 1);
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while generating HealthMeter. {0}", e);
        }

        /*
            Table data count logic
         */
        try {
            String lastTableDataCount = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("LastCollectedDateTime", "TableDataCount");
            // Same parsing rule as the health meter: empty means never collected, so the count
            // runs.
            java.util.Date lastTableDataCountDateTime = !lastTableDataCount.isEmpty() ? sdf.parse(lastTableDataCount) : null;

            // toDays truncates, so the count reruns only after at least two whole days: a 47 hour
            // gap gives 1 and is skipped, a 48 hour gap gives 2 and runs.
            if (lastTableDataCountDateTime == null || TimeUnit.MILLISECONDS.toDays(currentDate.getTime() - lastTableDataCountDateTime.getTime()) > 1) {
                new TableDataCount().process();
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while generating TableDataCount. {0}", e);
        }
    }

    /**
     * Takes two snapshots ten seconds apart on one connection, so queries still present in both
     * are likely long-running; the connection is closed in finally whatever happens.
     */
    private static void generateTwoRunningQueries(boolean isAllDBNeeded) {
        runningQueryLogger.log(Level.INFO, "Successive 2 Running queries information will be taken with the interval of 10 secs..");
        runningQueryLogger.log(Level.INFO, "\nRunning queries information  : 1\n");
        Connection con = PerformanceUtil.getConnection();
        try {
            // The false flag routes this output to the running-query logger instead of the
            // stuck-query logger.
            dumpRunningQueryInformation(con , isAllDBNeeded,false);
            dumpSpWhoIsActive(con);
            dumpSpWho2(con);
            try {
                // An interruption is logged and the second snapshot still follows straight away.
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                LOGGER.log(Level.INFO, e.getMessage(), e);
            }
            runningQueryLogger.log(Level.INFO, "\nRunning queries information  : 2\n");
            dumpRunningQueryInformation(con , isAllDBNeeded,false);
            dumpSpWhoIsActive(con);
            dumpSpWho2(con);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Returns false, and takes the slot, only when more than exponentialBackout ms have passed
     * since the last dump. Each taken slot doubles the window up to a cap. Starting at 60000: the
     * first call resets to 60000, then doubles to 120000; later calls give 240000, 480000, 960000,
     * 1920000, then 3600000, which then stays. A gap longer than twice the window resets it before
     * doubling, so the next window is 120000 again.
     */
    private static boolean checkTooFrequent() {
        boolean tooFrequent = true;

        // Exponential back-off so that the performance logs are not dumped too often.
        if((System.currentTimeMillis() - lastDumpTime) > exponentialBackout) {
            // Checked once without the lock as a fast path and again inside it, so two threads
            // passing the first check cannot both take the same slot.
            synchronized (LOCK) {
                if ((System.currentTimeMillis() - lastDumpTime) > exponentialBackout) {
                    // If more than twice the back-off time has elapsed since the last dump, reset it to 60 seconds.
                    if ((System.currentTimeMillis() - lastDumpTime) > (exponentialBackout * 2)) {
                        cdLogger.severe("More than two exponentialBackout time elapsed since last Exception. Reseting exponentialBackout to 60 seconds.");
                        exponentialBackout = 60_000;
                    }

                    // The timestamp is updated before the window changes, so the next check
                    // measures from this dump against the new, larger window.
                    lastDumpTime = System.currentTimeMillis();

                    if(exponentialBackout < 1_800_000) {
                        exponentialBackout *= 2;
                    }
                    else {
                        // Once the window is at or above 1800000 it is pinned at 3600000 rather
                        // than doubled further, which also keeps the int far from overflow.
                        exponentialBackout = 3600_000;
                    }

                    tooFrequent = false;
                }
            }
        }

        return tooFrequent;
    }

    /**
     * Builds three thread dumps into one string, logs it as a single entry and returns it.
     */
    public static String generateThreeThreadDumps() {
        StringBuilder sb = new StringBuilder(10_000);
        tdLogger.log(Level.INFO, "Successive 3 Thread Dumps will be taken with the interval of 5 secs..");

        int count = 3;
        // The post-decrement makes the labels 1, 2 and 3: count goes 3 to 2 with label 3-2=1, then
        // 2 to 1 with label 2, then 1 to 0 with label 3.
        while(count-- > 0) {
            sb.append("\nThread dump : ").append((3 - count) + " : " + new Timestamp(System.currentTimeMillis()).toString()).append("\n").append(ThreadInformation.getThreadDump());
            // No sleep after the last dump, so three dumps cost two 5 second pauses.
            if(count > 0) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    LOGGER.log(Level.INFO, e.getMessage(), e);
                }
            }
        }
        tdLogger.log(Level.INFO, sb.toString());
        return sb.toString();
    }

    /**
     * Same post-decrement pattern as the thread dumps: labels 1 and 2 with a single 10 second
     * pause; the dump contents are written by DSUtil.dumpInUseConnections rather than collected
     * here.
     */
    public static void generateTwoConnectionsDumps() {
        cdLogger.log(Level.INFO, "Successive 2 Connection Dumps will be taken with the interval of 10 secs..");

        int count = 2;
        while(count-- > 0) {
            cdLogger.log(Level.INFO, "Connection dump : " + (2 - count));
            DSUtil.dumpInUseConnections();
            if(count > 0) {
                try {
                    Thread.sleep(10_000);
                } catch (InterruptedException e) {
                    LOGGER.log(Level.INFO, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Writes a plain-text table comparing each average from CheckDiskIO against a fixed threshold.
     */
    public void checkDiskIO(HttpServletResponse response) throws IOException {
        LOGGER.log(Level.INFO, "CheckDiskIO URL called");
        // The list is read by index, so it must hold at least four entries in the order open,
        // write and read, close, delete.
        ArrayList<FileOperations> fileOperations = CheckDiskIO.getInstance().checkDiskIOStart();
        response.getWriter().println("Operation   |Actual       |Threshold |Status");
        // longValue truncates before the comparison; an average of 139999.9 counts as Good and
        // 150000 as Bad against the 140000 threshold.
        response.getWriter().println("Open:       |" + fileOperations.get(0).average() + "\t  |<140000   |" + ((fileOperations.get(0).average().longValue() < 140000L) ? "Good" : "Bad"));
        response.getWriter().println("Write&Read: |" + fileOperations.get(1).average() + "\t  |<90000    |" + ((fileOperations.get(1).average().longValue() < 90000L) ? "Good" : "Bad"));
        response.getWriter().println("Close:      |" + fileOperations.get(2).average() + "\t  |<90000    |" + ((fileOperations.get(2).average().longValue() < 90000L) ? "Good" : "Bad"));
        response.getWriter().println("Delete:     |" + fileOperations.get(3).average() + "\t  |<290000   |" + ((fileOperations.get(3).average().longValue() < 290000L) ? "Good" : "Bad"));
    }

    /**
     * Logs running queries, and for SQL Server also the blocking chains, as JSON to the
     * stuck-query or running-query logger depending on isForStuckThread; exceptions are logged and
     * both statements are closed in finally.
     */
    public static void dumpRunningQueryInformation(Connection con , boolean isAllDBNeeded, boolean isForStuckThread){
        PreparedStatement statement = null;
        PreparedStatement statementforRunningQuery = null;
        ResultSet rs = null;

        try{
            String dbName = ConnectionUtil.getActiveDBServer();
            String title = "Currently Running Queries";
            String runningQueriesSql= "";
            String blockedQueriesSql ="";
            JSONObject jsonObject = new JSONObject();

            if("postgres".equalsIgnoreCase(dbName)){

                // Non-idle Postgres sessions, longest open transactions first; NULLS LAST keeps
                // sessions with no open transaction below those that have one.
                runningQueriesSql = "SELECT pid, EXTRACT(EPOCH FROM (current_timestamp - query_start)) as \"Query Time (s)\"," +
                        " EXTRACT(EPOCH FROM (current_timestamp - xact_start)) as \"Txn Time (s)\", datname as \"DB Name\", state as \"State\", coalesce(wait_event_type = 'Lock', 'f') as \"Waiting\"," +
                        " query as \"Query\",state_change as \"State Change\", application_name as \"Application Name\",client_addr as \"Client Address\",client_hostname as \"Client Hostname\",client_port as \"Client Port\"" +
                        " FROM pg_stat_activity where state != 'idle' order by \"Txn Time (s)\" desc nulls last, \"Query Time (s)\" desc;";

                statementforRunningQuery = con.prepareStatement(runningQueriesSql);

            }else if("mssql".equalsIgnoreCase(dbName)){

                String databaseName = ConnectionUtil.getDBName();
                // Recursive CTE: the anchor takes sessions that block others but are not
                // themselves blocked, at level 0, and each recursive step adds the sessions they
                // block at level + 1. EXCHANGE and CXPACKET waits are excluded, which stops the
                // chain passing through those waits. Only sessions in the database bound to the
                // single parameter are considered.
                blockedQueriesSql = "WITH ctehead (session_id, request_id, wait_type, wait_resource, last_wait_type, is_user_process, request_cpu_time, request_logical_reads, request_reads, request_writes, transaction_id, wait_time, blocking_session_id, memory_usage, session_cpu_time, session_reads, session_writes, session_logical_reads, percent_complete, est_completion_time, request_start_time, request_status, command, plan_handle, sql_handle, statement_start_offset, statement_end_offset, most_recent_sql_handle, session_status, group_id, query_hash, query_plan_hash) "
                +"AS (SELECT sess.session_id, req.request_id, LEFT(Isnull(req.wait_type, ''), 50) AS 'wait_type', LEFT(Isnull(req.wait_resource, ''), 40) AS 'wait_resource', LEFT(req.last_wait_type, 50) AS 'last_wait_type', sess.is_user_process, req.cpu_time AS 'request_cpu_time', req.logical_reads AS 'request_logical_reads', req.reads AS 'request_reads', req.writes AS 'request_writes', req.transaction_id AS 'transaction_id', req.wait_time, req.blocking_session_id, sess.memory_usage, sess.cpu_time AS 'session_cpu_time', sess.reads AS 'session_reads', sess.writes AS 'session_writes', sess.logical_reads AS 'session_logical_reads', CONVERT(DECIMAL(5, 2), req.percent_complete) AS 'percent_complete', req.estimated_completion_time AS 'est_completion_time', req.start_time AS 'request_start_time', LEFT(req.status, 15) AS 'request_status', req.command, req.plan_handle, req.[sql_handle], req.statement_start_offset, req.statement_end_offset, conn.most_recent_sql_handle, LEFT(sess.status, 15) AS 'session_status', sess.group_id, req.query_hash, req.query_plan_hash FROM sys.dm_exec_sessions AS sess LEFT OUTER JOIN sys.dm_exec_requests AS req ON sess.session_id = req.session_id LEFT OUTER JOIN sys.dm_exec_connections AS conn ON conn.session_id = sess.session_id WHERE Db_name(req.database_id) = ?), "
                + "cteblockinghierarchy (head_blocker_session_id, session_id, transaction_id, blocking_session_id, wait_type, wait_duration_ms, wait_resource, statement_start_offset, statement_end_offset, plan_handle, sql_handle, most_recent_sql_handle, [level]) "
                + "AS (SELECT head.session_id AS head_blocker_session_id, head.session_id AS session_id, head.transaction_id, head.blocking_session_id, head.wait_type, head.wait_time, head.wait_resource, head.statement_start_offset, head.statement_end_offset, head.plan_handle, head.sql_handle, head.most_recent_sql_handle, 0 AS [Level] FROM ctehead AS head WHERE (head.blocking_session_id IS NULL OR head.blocking_session_id = 0) AND head.session_id IN (SELECT DISTINCT blocking_session_id FROM ctehead WHERE blocking_session_id != 0) UNION ALL SELECT h.head_blocker_session_id, blocked.session_id, blocked.transaction_id, blocked.blocking_session_id, blocked.wait_type, blocked.wait_time, blocked.wait_resource, h.statement_start_offset, h.statement_end_offset, h.plan_handle, h.sql_handle, h.most_recent_sql_handle, [level] + 1 "
                +"FROM ctehead AS blocked INNER JOIN cteblockinghierarchy AS h ON h.session_id = blocked.blocking_session_id AND h.session_id != blocked.session_id WHERE h.wait_type COLLATE latin1_general_bin NOT IN ('EXCHANGE', 'CXPACKET') OR h.wait_type IS NULL) SELECT bh.head_blocker_session_id AS 'Head Blocker Session ID', bh.session_id AS 'Session ID', bh.transaction_id AS 'Txn ID', bh.blocking_session_id AS 'Blocking Session ID', bh.wait_type AS 'Wait Type', bh.wait_duration_ms AS 'Wait Duration (ms)', bh.wait_resource AS 'Wait Resource', bh.statement_start_offset AS 'Statement Start Offset', bh.statement_end_offset AS 'Statement End Offset', bh.plan_handle AS 'Plan Handle', bh.sql_handle AS 'SQL Handle', bh.most_recent_sql_handle AS 'Most Recent SQL Handle', bh.level AS 'Level', txt.text AS blocker_query_or_most_recent_query FROM cteblockinghierarchy AS bh OUTER apply sys.Dm_exec_sql_text(Isnull(bh.sql_handle, bh.most_recent_sql_handle)) AS txt;";

                if(isAllDBNeeded){

                    // Unfiltered variant: every request on the server except this connection's own
                    // session (@@SPID), heaviest CPU first.
                    runningQueriesSql = "SELECT s.session_id \"Session ID\", r.STATUS \"Status\", r.transaction_id \"Txn ID\", r.blocking_session_id 'Blocked by', r.wait_type \"Wait Type\", wait_resource "
                            + "\"Wait Resource\", r.wait_time / (1000.0) 'Wait Time (s)', r.cpu_time / (1000.0) 'CPU Time (s)', r.logical_reads \"Logical Reads\", r.reads \"Reads\", r.writes \"Writes\", r.total_elapsed_time / "
                            + "(1000.0) 'Elapsed Time (s)',Substring(st.TEXT, (r.statement_start_offset / 2) + 1,((CASE r.statement_end_offset WHEN - 1 THEN Datalength(st.TEXT) ELSE r.statement_end_offset END - r.statement_start_offset ) "
                            + "/ 2) + 1) AS \"Statement Text\", Coalesce(Quotename(Db_name(st.dbid)) + N'.' + Quotename(Object_schema_name(st.objectid, st.dbid)) + N'.' + Quotename(Object_name(st.objectid, st.dbid)), '') AS \"Command Text\", r.command \"Command\", s.login_name \"Login Name\", s.host_name \"Host Name\",DB_NAME(r.database_id) as \"DB Name\", s.program_name \"Program Name\", s.host_process_id \"Host Process ID\", "
                            + "s.last_request_end_time \"Last Request End Time\", s.login_time \"Login Time\", r.open_transaction_count \"Open Transaction Count\" FROM sys.dm_exec_sessions AS s INNER JOIN sys.dm_exec_requests AS r ON r.session_id = s.session_id CROSS "
                            + "APPLY sys.dm_exec_sql_text(r.sql_handle) AS st WHERE r.session_id != @@SPID ORDER BY r.cpu_time DESC ,r.STATUS ,r.blocking_session_id ,s.session_id;";

                    statementforRunningQuery = con.prepareStatement(runningQueriesSql);
                }else{

                    // Statement offsets are byte positions in Unicode text, so dividing by 2 and
                    // adding 1 gives 1-based character positions. An end offset of -1 means end of
                    // text: for a 100 character text, Datalength is 200 and the length is (200 -
                    // 0) / 2 + 1 = 101, the whole text.
                    runningQueriesSql = "SELECT s.session_id \"Session ID\", r.STATUS \"Status\", r.transaction_id \"Txn ID\", r.blocking_session_id 'Blocked by', r.wait_type \"Wait Type\", wait_resource "
                            +"\"Wait Resource\", r.wait_time / (1000.0) 'Wait Time (s)', r.cpu_time / (1000.0) 'CPU Time (s)', r.logical_reads \"Logical Reads\", r.reads \"Reads\", r.writes \"Writes\", r.total_elapsed_time / "
                            + "(1000.0) 'Elapsed Time (s)',Substring(st.TEXT, (r.statement_start_offset / 2) + 1,((CASE r.statement_end_offset WHEN - 1 THEN Datalength(st.TEXT) ELSE r.statement_end_offset END - r.statement_start_offset ) "
                            + "/ 2) + 1) AS \"Statement Text\", Coalesce(Quotename(Db_name(st.dbid)) + N'.' + Quotename(Object_schema_name(st.objectid, st.dbid)) + N'.' + Quotename(Object_name(st.objectid, st.dbid)), '') AS \"Command Text\", r.command \"Command\", s.login_name \"Login Name\", s.host_name \"Host Name\", DB_NAME(r.database_id) as \"DB Name\", s.program_name \"Program Name\", s.host_process_id \"Host Process ID\", "
                            + "s.last_request_end_time \"Last Request End Time\", s.login_time \"Login Time\", r.open_transaction_count \"Open Transaction Count\" FROM sys.dm_exec_sessions AS s INNER JOIN sys.dm_exec_requests AS r ON r.session_id = s.session_id CROSS "
                            +"APPLY sys.dm_exec_sql_text(r.sql_handle) AS st WHERE r.session_id != @@SPID AND DB_NAME(r.database_id)=? ORDER BY r.cpu_time DESC ,r.STATUS ,r.blocking_session_id ,s.session_id;" ;

                    statementforRunningQuery = con.prepareStatement(runningQueriesSql);
                    // Binds the application database name to the DB_NAME filter, the only
                    // parameter in this variant.
                    statementforRunningQuery.setString(1, databaseName);
                }

                // Runs for SQL Server whether or not isAllDBNeeded is set, and stays limited to
                // the application database either way.
                statement = con.prepareStatement(blockedQueriesSql);
                statement.setString(1,databaseName);

                rs = statement.executeQuery();
                jsonObject.put("Currently Blocking Query Details", ServiceDeskUtil.serializeDataSetAsJSON(new DataSet(new ResultSetAdapter(rs), statement)));
            }
            // For Running queries
            rs = statementforRunningQuery.executeQuery();
            jsonObject.put(title, ServiceDeskUtil.serializeDataSetAsJSON(new DataSet(new ResultSetAdapter(rs), statement)));
            if(isForStuckThread){
                // Stuck-thread callers get their own log output, so these snapshots are kept apart
                // from routine running-query dumps.
                ServiceDeskUtil.logSerializedJSON(jsonObject, stuckQueryLogger);
            } else {
                ServiceDeskUtil.logSerializedJSON(jsonObject, runningQueryLogger);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.INFO, "PerformanceDebug : Exception while generating Running Queries {0}", e);
        }finally {
            // Closes the result set before its statement; the running-query statement is closed on
            // its own afterwards.
            close(statement,rs);
            close(statementforRunningQuery,null);
        }
    }

    /**
     * Runs the sp_whoisactive procedure and logs its result as JSON, only for SQL Server; on other
     * servers it only opens and closes a statement.
     */
    public static void dumpSpWhoIsActive(Connection con){
        Statement statement = null;
        ResultSet resultSet = null;

        try{
            String dbName = ConnectionUtil.getActiveDBServer();
            // Created before the server check, so it exists for every server type and is always
            // closed in the finally below.
            statement = con.createStatement();
            if("mssql".equalsIgnoreCase(dbName)) {

                runningQueryLogger.log(Level.INFO, "Sp_WhoIsActive Information\n");

                String title = "sp_WhoIsActive";
                String query = "sp_whoisactive";
                resultSet = statement.executeQuery(query);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(title, ServiceDeskUtil.serializeDataSetAsJSON(new DataSet(new ResultSetAdapter(resultSet), statement)));
                ServiceDeskUtil.logSerializedJSON(jsonObject, runningQueryLogger);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.INFO, "PerformanceDebug : Exception while generating Sp_WhoIsActive", e);
        }finally {
            close(statement, resultSet);
        }
    }

    /**
     * Renders an HTML table of process, physical, swap and heap memory figures plus a button that
     * requests a heap dump through this servlet.
     */
    public void checkMemory(HttpServletResponse response) throws Exception {
        LOGGER.log(Level.INFO, "CheckMemory URL called");
        // Divisor from bytes to megabytes: 536870912 bytes / 1048576 gives 512, printed as "512"
        // because the #.## pattern drops trailing zeros and keeps at most two decimals.
        double MEGA = 1024.0 * 1024;
        Runtime runtime = Runtime.getRuntime();
        double totalHeap = runtime.totalMemory() / MEGA;
        // Each Runtime memory call is recorded through SecurityUtil.logRemoteCommand right after
        // it is made.
        SecurityUtil.logRemoteCommand("Performance","totalMemory()");
        double availableHeap = runtime.freeMemory() / MEGA;
        SecurityUtil.logRemoteCommand("Performance","freeMemory()");
        DecimalFormat formatter = new DecimalFormat("#.##");
        // The cast relies on the JDK-specific OperatingSystemMXBean, which adds the physical and
        // swap memory getters used below.
        OperatingSystemMXBean mbean = (OperatingSystemMXBean)
                ManagementFactory.getOperatingSystemMXBean();
        // The nonce is put on the script tag so the inline click handler can run under the page's
        // content security policy.
        String sdpNonce = SecurityUtil.getInstance().getCSPNonce(com.adventnet.iam.security.SecurityUtil.getCurrentRequest());

        response.setContentType("text/html");

        StringBuilder buf = new StringBuilder();
        buf.append("<html><body style=\"max-width : 70em; margin : 2em auto;\">");
        buf.append("<div style=\"padding : 2em\">");
        buf.append("<table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"10\" style=\"background-color: #f3f3f3;color: #151515;\">");
        buf.append("<tr>");
        buf.append("<td>Process CPU Load</td><td>");
        buf.append(mbean.getProcessCpuLoad());
        buf.append("</td></tr>");
        buf.append("<tr>");
        buf.append("<td>Total Memory</td><td>");
        buf.append(formatter.format(mbean.getTotalPhysicalMemorySize() / MEGA));
        buf.append(" MB</td></tr>");
        buf.append("<tr>");
        buf.append("<td>Free Memory</td><td>");
        buf.append(formatter.format(mbean.getFreePhysicalMemorySize() / MEGA));
        buf.append(" MB</td></tr>");
        buf.append("<tr>");
        buf.append("<td>Memory Usage</td><td>");
        // Used memory is derived as total minus free physical memory, for example 16384 MB - 4096
        // MB = 12288 MB.
        buf.append(formatter.format((mbean.getTotalPhysicalMemorySize() - mbean.getFreePhysicalMemorySize()) / MEGA));
        buf.append(" MB</td></tr>");
        buf.append("<tr>");
        buf.append("<td>Committed Virtual Memory</td><td>");
        buf.append(formatter.format(mbean.getCommittedVirtualMemorySize() / MEGA));
        buf.append(" MB</td></tr>");
        buf.append("<tr>");
        buf.append("<td>Total SwapSpaceSize</td><td>");
        buf.append(formatter.format(mbean.getTotalSwapSpaceSize() / MEGA));
        buf.append(" MB</td></tr>");
        buf.append("<tr>");
        buf.append("<td>Free SwapSpaceSize</td><td>");
        buf.append(formatter.format(mbean.getFreeSwapSpaceSize() / MEGA));
        buf.append(" MB</td></tr>");
        buf.append("<tr>");
        buf.append("<td>Heap Memory</td><td>");
        buf.append(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage());
        buf.append("</td></tr>");
        buf.append("<tr>");
        buf.append("<td>Non-Heap Memory</td><td>");
        buf.append(ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage());
        buf.append("</td></tr>");
        buf.append("<tr>");
        buf.append("<td>Total Heap Memory</td><td>");
        buf.append(formatter.format(totalHeap));
        buf.append(" MB</td></tr>");
        buf.append("<tr>");
        buf.append("<td>Available Heap Memory</td><td>");
        buf.append(formatter.format(availableHeap));
        buf.append(" MB</td></tr>");
        buf.append("</table>");
        buf.append("</div>");
        buf.append("<div style=\"text-align: center; padding: 2em 0em\">");
        buf.append("<button sdpJs=\"js-event-CreateHeapDump\">Create Dump</button>");
        buf.append("</div>");
        buf.append("</body></html>");
        buf.append("<script nonce=\"" + sdpNonce + "\">");
        // Clicking the button navigates back to this servlet with operation=createheapdump, which
        // runs the heap dump branch of doGet.
        buf.append("document.querySelector('[sdpJs=\"js-event-CreateHeapDump\"]').addEventListener(\"click\", function(event) { location.href='PerformanceDebug?operation=createheapdump' });");
        buf.append("</script>");
        response.getWriter().println(buf);
    }

    /**
     * Logs at most the first two strings the system monitor returns; a null monitor or an empty
     * array logs nothing.
     */
    public static void collectCpuAndMemoryStats(boolean joinCurrentThread) {
        runInNewThread(joinCurrentThread, () -> {
            SystemMonitor monitor = SystemMonitorFactory.getSystemMonitor();
            if(monitor != null) {
                String[] metrics = monitor.getSystemMetrics();
                if(metrics != null && metrics.length > 0) {
                    CPUMEMSTATISTICSLOGGER.log(Level.INFO, metrics[0]);
                    if(metrics.length > 1) {
                        CPUMEMSTATISTICSLOGGER.log(Level.INFO, metrics[1]);
                    }
                }
            }
        });
    }

    /**
     * Runs the task on a new thread whose exceptions are logged inside that thread. With join the
     * caller waits, and an interruption while waiting is logged by the outer doInTryCatch.
     */
    private static void runInNewThread(boolean join, Functional task) {
        doInTryCatch(() -> {
            Thread t = new Thread(() -> doInTryCatch(task));
            t.start();

            if(join) {
                t.join();
            }
        });
    }

    /**
     * Any exception from the action is logged as SEVERE and swallowed, so callers carry on as if
     * it succeeded.
     */
    private static void doInTryCatch(Functional action){
        try{
            action.execute();
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PerformanceDebug : ",e);
        }
    }

    /**
     * On failure, redirects to the error page. The redirect is itself wrapped, so if it throws,
     * for example because the response is already committed, only the log entry remains.
     */
    private static void doInTryCatch(Functional action, HttpServletResponse response){
        try{
            action.execute();
        }
        catch (Exception e) {
            // The redirect is attempted before the log call.
            doInTryCatch(()-> response.sendRedirect("/jsp/exceptionerror.jsp"));
            LOGGER.log(Level.SEVERE, "PerformanceDebug : ",e);
        }
    }

    /**
     * Returns per-index fragmentation of the current database, most fragmented first, as an HTML
     * table after a timestamp line, and logs the same rows as JSON; returns null if the query
     * fails.
     */
    private static String getFragmentationRatio(){
        String query="SELECT dbschemas.[name] AS 'Schema', dbtables.[name] AS 'Table', dbindexes.[name] AS 'Index', indexstats.avg_fragmentation_in_percent AS 'FragmentationRatio', indexstats.page_count AS 'Page count' FROM sys.dm_db_index_physical_stats ( DB_ID(),NULL,NULL,NULL,NULL) AS indexstats INNER JOIN sys.tables dbtables ON dbtables.[object_id] = indexstats.[object_id] INNER JOIN sys.schemas dbschemas ON dbtables.[schema_id] = dbschemas.[schema_id] INNER JOIN sys.indexes AS dbindexes ON dbindexes.[object_id] = indexstats.[object_id] AND indexstats.index_id = dbindexes.index_id WHERE indexstats.database_id = DB_ID() ORDER BY indexstats.avg_fragmentation_in_percent DESC";
        String frag=null;
        String title ="FragmentationRatio";
        try{
            StringBuilder buffer = new StringBuilder();
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = new Date();
            buffer.append("FragmentationRatio generated on ").append(dateFormat.format(date));
            buffer.append("\n");
            buffer.append("<html><body>");
            buffer.append("<table  width='100%' cellspacing='0' cellpadding='0' border='1'>");

            // The callback fills the HTML buffer and the JSON object in the same pass over the
            // data set, so the table and the log entry list the same rows in the same order.
            frag = SDQueryExecutor.execQuery(query, (ds)-> {

                JSONObject jsonObject = new JSONObject();
                JSONObject json = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                int count = ds.getColumnCount();
                for (int i = 1; i <= count; i++) {
                    buffer.append("<th>");
                    buffer.append(ds.getColumnName(i));
                    buffer.append("\t");
                    buffer.append("</th>");
                    // Column names go into a "columns" array, and each row becomes an array of
                    // string values under "data", in matching positions.
                    jsonArray.put(ds.getColumnName(i));
                }
                json.put("columns", jsonArray);
                jsonArray = new JSONArray();
                while (ds.next()) {
                    JSONArray row = new JSONArray();
                    buffer.append("<tr>");
                    for (int i = 1; i <= count; i++) {
                        row.put(ds.getAsString(i));
                        buffer.append("<td>");
                        buffer.append(ds.getAsString(i));
                        buffer.append("\t");
                        buffer.append("</td>");
                    }
                    jsonArray.put(row);
                    buffer.append("</tr>");
                }
                json.put("data", jsonArray);
                jsonObject.put(title, json);
                ServiceDeskUtil.logSerializedJSON(jsonObject, fragmentationRatioLogger);
                buffer.append("</table>");
                buffer.append("\n");
                buffer.append("\n");
                buffer.append("</body></html>");
                return buffer.toString();
            });

        } catch (Exception e){
            LOGGER.log(Level.INFO, "PerformanceDebug : Exception while getting Fragmentation Ratio", e);
        }
        return frag;
    }

    /**
     * Runs sp_who2 and logs the result as JSON to the running-query logger, only when the active
     * server is SQL Server; errors are logged and the statement is always closed.
     */
    public static  void dumpSpWho2(Connection con){
        Statement statement = null;
        ResultSet rs = null;
        try{
            String dbName = ConnectionUtil.getActiveDBServer();

            statement = con.createStatement();

            if("mssql".equalsIgnoreCase(dbName)) {
                runningQueryLogger.log(Level.INFO, "Sp_Who2 Information\n");
                String title = "sp_Who2";
                String query = "sp_who2";
                rs = statement.executeQuery(query);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(title, ServiceDeskUtil.serializeDataSetAsJSON(new DataSet(new ResultSetAdapter(rs), statement)));
                ServiceDeskUtil.logSerializedJSON(jsonObject, runningQueryLogger);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.INFO, "PerformanceDebug : Exception while generating Sp_Who2", e);
        }finally {
            close(statement, rs);
        }
    }

    /**
     * Closes the result set first and the statement second, each on its own try, so a failure on
     * one still lets the other close; null arguments are skipped.
     */
    public static void close(Statement statement,ResultSet resultSet){
        if(resultSet!=null){
            try{
                resultSet.close();
            }catch(Exception e){
                LOGGER.log(Level.INFO, e.getMessage(), e);
            }
        }
        if(statement!=null){
            try{
                statement.close();
            }catch(Exception e){
                LOGGER.log(Level.INFO, e.getMessage(), e);
            }
        }
    }

    /**
     * Like Runnable, but may throw checked exceptions, which lets the lambdas above call JDBC,
     * reflection and sleep directly and leave the handling to doInTryCatch.
     */
    public interface Functional{
        void execute() throws Exception;
    }

}
