/*
 * Drives the performance watchdog tasks and the PerformanceDebug servlet of the running test
 * server and checks what they leave behind. Outgoing mail goes to a GreenMail SMTP server bound to
 * the configured port, and mails() filters it by subject and admin recipient. ErrorLog rows are
 * read back through systemLog(), and log output is caught by handlers that capture() attaches to
 * named loggers. Tests force a branch by lowering thresholds in StabilityGlobalConfigUtil and
 * restore the stored values in finally blocks. The HeapDump folder under the working directory is
 * shared by tests and removed after all of them.
 */
package com.calvodex.servicedesk.perf;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.calvodex.servicedesk.perf.monitoring.SystemMonitor;
import com.calvodex.servicedesk.perf.monitoring.SystemMonitorFactory;
import com.calvodex.servicedesk.perf.task.DiskSpaceLogFileSizeNotificationTask;
import com.calvodex.servicedesk.perf.task.PerformanceMonitoringTask;
import com.calvodex.servicedesk.servlet.PerformanceDebug;
import com.calvodex.servicedesk.test.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.calvodex.servicedesk.test.ApiClient.awaitBlockedBy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PerformanceTest {

    private static final StabilityGlobalConfigUtil CONFIG = StabilityGlobalConfigUtil.getInstance();
    /**
     * java.util.logging holds loggers only weakly, so these strong references keep a logger, and
     * the handler attached to it, from being collected mid-test.
     */
    private static final List<Logger> LOGGERS = new ArrayList<>();
    private static final File HEAP_DUMPS = new File(System.getProperty("user.dir"), "HeapDump");
    private static String url;
    private static GreenMail mail;

    @BeforeAll
    static void start() throws Exception {
        url = TestServer.start() + "/servlet/PerformanceDebug";
        // The SMTP port is read from the server's own configuration, so the mails the product
        // sends land in this in-process server.
        mail = new GreenMail(new ServerSetup(Integer.parseInt(PersistenceInitializer.getConfigurationValue("mail.smtp.port")), "127.0.0.1", "smtp"));
        mail.start();
    }

    @AfterAll
    static void stop() throws Exception {
        mail.stop();
        // Removes heap dumps left by the watchdog and createheapdump tests.
        FileUtils.deleteDirectory(HEAP_DUMPS);
    }

    @Test
    void processSnapshotHasTablesTheServerShareAndTopFive() {
        // Index 0 is the CPU log, 1 the memory log, 2 the server's numeric share and 3 an HTML
        // table of the top processes.
        String[] metrics = SystemMonitorFactory.getSystemMonitor().getSystemMetrics();
        assertTrue(metrics[0].startsWith("\nCPU Log\n| User ") && metrics[0].contains("Total CPU Usage"), metrics[0]);
        assertTrue(metrics[1].startsWith("\nMemory Log\n"), metrics[1]);
        // This JVM runs from the server home's jre, so its row is the server's.
        assertTrue(metrics[0].contains(SystemMonitor.SERVER_PATH + File.separator + "bin"), metrics[0]);
        assertTrue(Double.parseDouble(metrics[2]) >= 0, metrics[2]);
        assertTrue(metrics[3].startsWith("<table><tr><th>Process Name</th><th>CPU usage (%)</th></tr>"), metrics[3]);
        // Splitting on "<tr>" leaves one more part than there are rows: a header row plus five
        // process rows gives 6.
        assertEquals(6, metrics[3].split("<tr>").length - 1);
    }

    @Test
    void watchdogDumpsMailsOnceADayAndKeepsTwoHeapDumps() throws Exception {
        List<String> log = capture("ConnectionDump", "CPUMemStatistics");
        FileUtils.deleteDirectory(HEAP_DUMPS);
        HEAP_DUMPS.mkdirs();
        // Three old dumps with modification times of 1000, 2000 and 3000 ms; after pruning, only
        // the newest old one, old3, should survive next to the new dump.
        for (int i = 1; i <= 3; i++) {
            File old = new File(HEAP_DUMPS, "old" + i + ".hprof");
            FileUtils.writeStringToFile(old, "old", "UTF-8");
            old.setLastModified(i * 1000L);
        }
        // The CPU branch needs the sampled usage above CPULimit and the system load within 0.1 of
        // it, whatever else the machine does: busy threads on every core make both near 100 %.
        AtomicBoolean busy = new AtomicBoolean(true);
        List<Thread> cores = new ArrayList<>();
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            // Each thread spins on the flag; as daemons, they cannot keep the JVM alive if the
            // test fails before the join.
            Thread core = new Thread(() -> {
                while (busy.get()) {
                }
            });
            core.setDaemon(true);
            core.start();
            cores.add(core);
        }
        // The first reading of the system load averages since boot; from the second on, since the last one.
        ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getSystemCpuLoad();
        // A CPU limit of 0.01 is crossed by any real load, and a memory limit of 0 forces the heap
        // dump branch on the first run.
        CONFIG.updateStabilityGlobalConfigValue("CPULimit", "PerformanceMonitor", "0.01");
        CONFIG.updateStabilityGlobalConfigValue("UsedMemoryLimit", "PerformanceMonitor", "0");
        try {
            new PerformanceMonitoringTask().executeTask(null);
            CONFIG.updateStabilityGlobalConfigValue("UsedMemoryLimit", "PerformanceMonitor", "90");
            // The second run still crosses the CPU limit, so the single CPU mail asserted below
            // shows the mail is not repeated on a second crossing.
            new PerformanceMonitoringTask().executeTask(null);
        } finally {
            // The spinners are stopped and joined before the limits are restored, so no busy
            // thread outlives the test.
            busy.set(false);
            for (Thread core : cores) {
                core.join();
            }
            CONFIG.updateStabilityGlobalConfigValue("CPULimit", "PerformanceMonitor", "90");
            CONFIG.updateStabilityGlobalConfigValue("UsedMemoryLimit", "PerformanceMonitor", "90");
        }
        assertTrue(log.stream().anyMatch(l -> l.startsWith("Performance Dump taken at")), log.toString());
        assertTrue(log.stream().anyMatch(l -> l.startsWith("Threads using the most CPU")), log.toString());
        List<MimeMessage> cpuMails = mails("Warning: the CPU usage crossed its threshold");
        assertEquals(1, cpuMails.size());
        assertTrue(((String) cpuMails.get(0).getContent()).contains("<table><tr><th>Process Name</th>"));
        assertEquals(List.of("CPU crossed threshold.E-mail sent."), systemLog("Performance", "CPU"));
        assertEquals(List.of("Heap Dump has been generated as the memory crosses threshold"), systemLog("Performance", "HeapDump"));
        String[] kept = HEAP_DUMPS.list();
        Arrays.sort(kept);
        assertEquals(2, kept.length);
        // Sorted names put "HeapDump_..." before "old3.hprof", since uppercase letters sort before
        // lowercase ones.
        assertTrue(kept[0].matches("HeapDump_.*\\.hprof") && kept[1].equals("old3.hprof"), Arrays.toString(kept));
    }

    @Test
    void aReusedWatchdogStartsItsMemoryChecksAfreshOnceMemoryIsLow() throws Exception {
        List<String> log = capture(PerformanceMonitoringTask.class.getName());
        PerformanceMonitoringTask task = new PerformanceMonitoringTask();
        // What an earlier high-memory episode of the same task leaves: both re-checks used.
        Field retries = PerformanceMonitoringTask.class.getDeclaredField("memoryCheckRetries");
        retries.setAccessible(true);
        // Two used retries stand for an earlier high-memory episode of this task object.
        retries.setInt(task, 2);
        CONFIG.updateStabilityGlobalConfigValue("CPULimit", "PerformanceMonitor", "100");
        // Limits of 100 are never crossed, so this run follows the low-memory path, which must
        // reset the retries to 0 and log why no dump is taken.
        CONFIG.updateStabilityGlobalConfigValue("UsedMemoryLimit", "PerformanceMonitor", "100");
        try {
            task.executeTask(null);
        } finally {
            CONFIG.updateStabilityGlobalConfigValue("CPULimit", "PerformanceMonitor", "90");
            CONFIG.updateStabilityGlobalConfigValue("UsedMemoryLimit", "PerformanceMonitor", "90");
        }
        assertEquals(0, retries.getInt(task));
        assertTrue(log.contains("Heap dump is not taken as there is no consistent java free memory"), log.toString());
    }

    @Test
    void diskSpaceMailWithDatabaseAdviceThenDiskIOCheck() throws Exception {
        // A DBSize entry of 30 GB from an earlier run, and the product's own database files
        // (a sparse file) taking more than half of the used disk space.
        ServiceDeskUtil.getInstance().populateSystemLog("Database", "DBSize", String.valueOf(30L << 30), "Daily schedule", 2, 1);
        File pgsql = new File(System.getProperty("user.dir"), "../pgsql");
        File data = new File(pgsql, "data/base.dat");
        data.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(data, "rw")) {
            // Setting the length to the disk's total space gives the file that apparent size
            // without writing its data.
            file.setLength(data.getTotalSpace());
        }
        // A disk threshold of 1 forces the disk mail, and an Open threshold of 1 makes the disk IO
        // check report a bad status.
        CONFIG.updateStabilityGlobalConfigValue("DiskSizeThreshold", "DiskSpaceNotification", "1");
        CONFIG.updateStabilityGlobalConfigValue("Open", "diskIO", "1");
        try {
            DiskSpaceLogFileSizeNotificationTask task = new DiskSpaceLogFileSizeNotificationTask();
            task.executeTask(null);
            task.diskIOCheck();
        } finally {
            CONFIG.updateStabilityGlobalConfigValue("DiskSizeThreshold", "DiskSpaceNotification", "80");
            CONFIG.updateStabilityGlobalConfigValue("Open", "diskIO", "140000");
            FileUtils.deleteDirectory(pgsql);
        }
        List<MimeMessage> diskMails = mails("Warning: the disk usage crossed its threshold");
        assertEquals(1, diskMails.size());
        String body = (String) diskMails.get(0).getContent();
        // The mail must compare against the stored 30 GiB, name the database folder and carry a
        // bordered table.
        assertTrue(body.contains("more than 10 GB less than") && body.contains("ServiceDesk/pgsql/data take") && body.contains("<table  border=\"2\"><tr><td>"), body);
        assertEquals(List.of("Disk Usage crossed threshold.E-mail sent."), systemLog("Performance", "DiskUsage"));
        List<String> sizes = systemLog("Database", "DBSize");
        // The check logs a fresh DBSize, and because the database files are gone by then it is
        // below the earlier 30 GiB entry.
        assertTrue(Long.parseLong(sizes.get(sizes.size() - 1)) < (30L << 30));
        assertEquals(1, mails("Warning: the disk operations are slow").size());
        assertEquals(List.of("Status Bad E-mail sent."), systemLog("Performance", "DISKIO"));
    }

    @Test
    void diagnosticBundleDumpsEverythingAndReplies() throws Exception {
        // Emptied so the pattern check below proves the bundle writes a fresh collection time.
        CONFIG.updateStabilityGlobalConfigValue("LastCollectedDateTime", "TableDataCount", "");
        List<String> log = capture("com.zoho.mickey.db.RunningQueries", "ConnectionDump", "com.zoho.sas.container.ThreadInformation", "HealthMeter", "com.calvodex.servicedesk.tools.TableDataCount");
        // A GET without an operation runs the whole diagnostic bundle in one request.
        HttpResponse<String> reply = send("GET", "");
        assertEquals("Successfully generated debug log files. Please zip the 'logs' folder present in the ServiceDesk folder and send it to 'support@helpdesk.example'.", reply.body());
        String all = String.join("\n", log);
        assertTrue(all.contains("Currently Running Queries") && all.contains("FROM pg_stat_activity"), all);
        assertTrue(all.contains("Connection dump : 2") && all.contains("Thread dump : 3") && all.contains("Health Meter ALLINFO") && all.contains("Table Data Count"), all);
        assertTrue(CONFIG.getStabilityConfigValue("LastCollectedDateTime", "TableDataCount").matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(systemLog("Performance", "URL invocation").contains("Health Meter generated"));
    }

    @Test
    void singleDumpsAndPagesReply() throws Exception {
        // Each operation name paired with the exact reply text it must return.
        String[][] expected = {
                {"collectRunningQueries", "Running Queries have been generated.\n"},
                {"collectConnectionDump", "Connection Dump has been generated.\n"},
                {"collectThreadDump", "Thread Dump has been generated.\n"},
                {"CpuMemStats", "CPU Memory Statistics has been generated.\n"},
                {"rqalldb", "This operation is possible only for SQL database\n"},
                {"getfragmentationratio", "This operation is possible only for SQL database\n"},
                {"createheapdump", "HeapDump Created in ServiceDesk/bin/HeapDump/\n"}};
        for (String[] operation : expected) {
            assertEquals(operation[1], send("GET", "?operation=" + operation[0]).body(), operation[0]);
        }
        // createheapdump must have left at least one HeapDump_ file in the shared folder.
        assertTrue(HEAP_DUMPS.list((dir, name) -> name.startsWith("HeapDump_")).length > 0);
        assertTrue(send("GET", "?operation=collectQueryMonitoring").body().contains("\nPG Stat Queries\n| Table "));
        String page = send("GET", "?operation=checkmemory").body();
        // The memory page must show the total heap in MB, carry a script with a 24-character
        // base64 nonce and link to createheapdump.
        assertTrue(page.matches("(?s).*<td>Total Heap Memory</td><td>[0-9.]+ MB</td>.*<script nonce=\"[A-Za-z0-9+/=]{24}\">.*operation=createheapdump.*"), page);
        // The disk IO reply is a text table whose Open row shows the measured value, the <140000
        // threshold and a Good or Bad status, followed by three more lines.
        assertTrue(send("GET", "?operation=checkdiskio").body().matches("Operation +\\|Actual +\\|Threshold \\|Status\nOpen: +\\|[0-9.E]+\t  \\|<140000   \\|(Good|Bad)\n(.*\n){3}"));
    }

    @Test
    void runningQueriesShowAQueryWaitingOnALock() throws Exception {
        List<String> log = capture("com.zoho.mickey.db.RunningQueries");
        // Three connections: one holds the lock, one waits on it, and a third is free to run the
        // dump while the other two are busy.
        try (Connection holder = RelationalAPI.getInstance().getConnection(); Connection waiter = RelationalAPI.getInstance().getConnection();
             Connection dump = RelationalAPI.getInstance().getConnection()) {
            // With auto-commit off, the table lock is held until the rollback below.
            holder.setAutoCommit(false);
            holder.createStatement().execute("LOCK TABLE AttachmentConfig IN ACCESS EXCLUSIVE MODE");
            Thread blocked = new Thread(() -> {
                try {
                    waiter.createStatement().executeQuery("SELECT 'blocked' AS marker FROM AttachmentConfig");
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            });
            blocked.start();
            // Waits until the holder blocks the waiting session, with a condition that is true
            // once the waiting thread has ended.
            awaitBlockedBy(holder, () -> !blocked.isAlive());
            PerformanceDebug.dumpRunningQueryInformation(dump, false, false);
            // The rollback releases the lock, so the waiting query finishes and the join returns.
            holder.rollback();
            blocked.join();
        }
        String row = Arrays.stream(String.join("\n", log).split("\n")).filter(l -> l.contains("SELECT 'blocked' AS marker")).findFirst().orElse("");
        // The waiting query's row must show it as active and as waiting ("t").
        assertTrue(row.matches(".*\\| active +\\| t +\\| SELECT 'blocked'.*"), row);
    }

    @Test
    void clearingHealthFlagsUpdatesTheRowsAndReplies() throws Exception {
        CONFIG.updateStabilityGlobalConfigValue("OOM", "HealthMeter", "true");
        // A PUT on resolveOOM must answer with a JSON attachment, set OOM to false and stamp the
        // time it was cleared.
        HttpResponse<String> reply = send("PUT", "?operation=resolveOOM");
        assertEquals("{\"operation\":\"Clear OOM\",\"status\":\"success\"}", reply.body());
        assertEquals("attachment; filename=PerfDebug.json", reply.headers().firstValue("Content-disposition").orElse(null));
        assertEquals("false", CONFIG.getStabilityConfigValue("OOM", "HealthMeter"));
        assertTrue(CONFIG.getStabilityConfigValue("OOMClearedDateTime", "HealthMeter").matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("{\"operation\":\"Clear NMC\",\"status\":\"success\"}", send("PUT", "?operation=resolveNMC").body());
        assertTrue(CONFIG.getStabilityConfigValue("NMCClearedDateTime", "HealthMeter").matches("\\d\\d-\\d\\d-\\d{4} .*"));
    }

    private static HttpResponse<String> send(String method, String query) throws Exception {
        // Every request is sent without a body, whatever its method.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + query)).method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static List<MimeMessage> mails(String subject) throws Exception {
        List<MimeMessage> found = new ArrayList<>();
        for (MimeMessage message : mail.getReceivedMessages()) {
            // Only the first recipient is compared with the configured admin address.
            if (message.getSubject().equals(subject) && message.getAllRecipients()[0].toString().equals(PersistenceInitializer.getConfigurationValue("mail.admin"))) {
                found.add(message);
            }
        }
        return found;
    }

    /**
     * Returns the ErrorLog messages for one module and submodule in insertion order, via ascending
     * ERRORLOGID.
     */
    private static List<String> systemLog(String module, String subModule) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT MESSAGE FROM ErrorLog WHERE ERRORMODULE = ? AND SUBERRORMODULE = ? ORDER BY ERRORLOGID")) {
            statement.setString(1, module);
            statement.setString(2, subModule);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
            }
        }
        return values;
    }

    /** The messages logged from now on to the named loggers. */
    private static List<String> capture(String... loggers) {
        // Synchronized because server threads may log while the test reads; only the raw,
        // unformatted message of each record is kept.
        List<String> messages = java.util.Collections.synchronizedList(new ArrayList<>());
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        for (String name : loggers) {
            LOGGERS.add(Logger.getLogger(name));
            Logger.getLogger(name).addHandler(handler);
        }
        return messages;
    }
}
