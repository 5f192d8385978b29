/*
 * Samples CPU load, JVM heap use and, when enabled, disk I/O on each scheduled run, and reacts
 * when configured limits are crossed. executeTask loads the CPU and memory thresholds from the
 * stability configuration cache on first use. It then runs checkThreshold, which checks CPU, then
 * memory, then disk, and finally prunes the HeapDump directory down to its two newest .hprof
 * files. A CPU crossing collects statistics, looks for busy threads and may send a notification at
 * most once per 24 hours. A memory crossing needs three consecutive over-limit readings before a
 * heap dump is considered. The notification time, heap dump date and the disk and log counters are
 * static, so all instances share them.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.jezhumble.javasysmon.CpuTimes;
import com.jezhumble.javasysmon.JavaSysMon;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.perf.DBMonitoring;
import com.calvodex.servicedesk.perf.HeapDumper;
import com.calvodex.servicedesk.perf.monitoring.SystemMonitor;
import com.calvodex.servicedesk.perf.monitoring.SystemMonitorFactory;
import com.calvodex.servicedesk.servlet.PerformanceDebug;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PerformanceMonitoringTask implements Task {

    private Logger logger = Logger.getLogger(PerformanceMonitoringTask.class.getName());
    private static Logger performanceDumpLogger = Logger.getLogger("ConnectionDump");
    private double usedMemory, cpuUsage;
    /**
     * Zero means "not loaded yet", so executeTask reads the limit from configuration on its first
     * run; a configured value of 0 is re-read on every run.
     */
    private double cpuThreshold = 0;
    private double memoryThreshold = 0;
    private boolean isThreaddumpTaken;
    /**
     * Counts consecutive over-limit heap readings; every path that ends a memory check without
     * recursing resets it to 0.
     */
    private int memoryCheckRetries;
    /**
     * Countdown for the disk check, lowered by 2 per run. Starting from 10, five runs only
     * decrement it (10, 8, 6, 4, 2 down to 0), and the sixth run performs the check and resets it
     * to 10.
     */
    private static int diskIOTiming = 10;
    /**
     * Stays null until the first checkThreshold call, then caches the configured flag for later
     * runs.
     */
    private String diskIOEnabled = null;
    /**
     * Starts at the epoch, so the first over-limit memory reading is never blocked by the day-gap
     * rule.
     */
    private static Date lastHeapDumpDate = new Date(0);
    /**
     * Number of "already generated" system log entries still allowed between heap dumps; each dump
     * sets it to 2.
     */
    private static int errorLogEntry = 3;

    private final long oneDayInMilliseconds = 24 * 60 * 60 * 1000;

    /**
     * Starts at 0, so the first qualifying CPU event can notify right away.
     */
    private static long lastNotificationTime = 0;
    /**
     * The cast needs the JVM's OS bean to be the com.sun.management variant; it supplies the
     * system CPU load used to confirm a high sample.
     */
    private com.sun.management.OperatingSystemMXBean mbean = (com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean();

    @Override
    public void executeTask(TaskContext taskCtx) {
        try {
            logger.log(Level.INFO, "PERFORMANCE MONITORING Task ---> executeTask() called ... ");
            // Thresholds are loaded lazily, so changes in the configuration cache are not seen
            // once a non-zero value has been stored.
            if (cpuThreshold == 0) {
                cpuThreshold = this.getValueFromDB("CPULimit");
            }
            if (memoryThreshold == 0) {
                memoryThreshold = this.getValueFromDB("UsedMemoryLimit");
            }
            this.checkThreshold();
            this.removeAdditionalHeapFiles(System.getProperty("user.dir") + File.separator + "HeapDump");
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Reads the named key from the "PerformanceMonitor" section and parses it as a double; text
     * that is not a number throws NumberFormatException.
     */
    public double getValueFromDB(String params) throws Exception {
        String paramString = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache(params, "PerformanceMonitor");
        return Double.valueOf(paramString.trim());
    }

    @Override
    public void stopTask() {
        logger.log(Level.INFO, "PERFORMANCE MONITORING Task ---> stopTask() called ... ");
    }

    public void checkThreshold() throws Exception {

        checkCPUusage();
        checkFreememory();
        if (diskIOEnabled == null) {
            diskIOEnabled = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("ISENABLED", "DiskIOCheck");
        }
        // Only the exact string "true" enables the disk check.
        if (diskIOEnabled.equals("true")) {
            checkDiskIO();
        }
    }

    /**
     * Takes two CPU time snapshots 500 ms apart and scales the resulting fraction to a percentage,
     * for example 0.42 becomes 42.0. Each call blocks the caller for half a second.
     */
    public double getCPUUsagePercentage() throws Exception {
        JavaSysMon javasys = new JavaSysMon();
        CpuTimes initialTimes = javasys.cpuTimes();
        Thread.sleep(500);
        return javasys.cpuTimes().getCpuUsage(initialTimes) * 100;
    }

    /**
     * Stores the result in usedMemory instead of returning it. Used heap is total minus free,
     * taken as a share of the max heap. For example, with max 2048 MB, total 1024 MB and free 256
     * MB, used is 768 MB, giving 37.5%.
     */
    public void getMemoryStat() {
        Runtime runtime = Runtime.getRuntime();
        double MEGA = 1024 * 1024;

        double maxMem = runtime.maxMemory() / MEGA;
        double totMem = runtime.totalMemory() / MEGA;
        double freeMem = runtime.freeMemory() / MEGA;

        double usedMemoryInMB = totMem - freeMem;

        usedMemory = usedMemoryInMB / maxMem * 100;
        logger.log(Level.FINE, "Used memory: {0}", usedMemory);

    }

    private void checkCPUusage() throws Exception {
        cpuUsage = getCPUUsagePercentage();
        if (cpuUsage > cpuThreshold) {
            // Confirms the 500 ms sample with the OS bean's 0..1 system load, which must be within
            // 10 points of it. For a sample of 85%, the load must exceed 0.75. The bean reports a
            // negative value when the load is unavailable, which fails this test.
            if (mbean.getSystemCpuLoad() > (cpuUsage / 100) - 0.1) {
                double zuluCpuUsed = 0;
                String mailContent = null;
                isThreaddumpTaken = true;
                logger.log(Level.INFO, "Going to take performance dump as CPU usage value exceeds threshold value consistently");
                performanceDumpLogger.log(Level.INFO, "************************************START********************************************");
                performanceDumpLogger.log(Level.INFO, "Performance Dump taken at {0} as CPU Usage exceeds:: {1}", new Object[]{new Date(), cpuThreshold});
                logger.log(Level.INFO,"Going to check if any threads are taking high CPU");		
                PerformanceDebug.collectCpuAndMemoryStats(false);
                Logger cpuMemStatisticsLogger = Logger.getLogger("CPUMemStatistics");
                try {
                    SystemMonitor monitor = SystemMonitorFactory.getSystemMonitor();
                    if (monitor != null) {
                        String[] metrics = monitor.getSystemMetrics();

                        if (metrics != null && metrics.length > 2) {
                            cpuMemStatisticsLogger.log(Level.INFO, metrics[0]);
                            cpuMemStatisticsLogger.log(Level.INFO, metrics[1]);
                            // Entries 0 and 1 are only logged. Entry 2 becomes the CPU figure in
                            // the mail and entry 3 its body text. A parse failure is caught below
                            // and leaves zuluCpuUsed at 0 and mailContent null.
                            zuluCpuUsed = Double.parseDouble(metrics[2]);
                            mailContent = metrics[3];
                        }

                    }
                } catch (Exception ex) {
                    cpuMemStatisticsLogger.log(Level.SEVERE, ex + Arrays.toString(ex.getStackTrace()));
                }

                CPUMonitor.findHighCPUThreads();
                PerformanceDebug.collectPerformanceLogsAsync("High CPU", false);
                long currentTime = new Date().getTime();
                // lastNotificationTime advances only after a successful send, so a failed send
                // lets the next qualifying run try again.
                if (currentTime - lastNotificationTime > oneDayInMilliseconds) {
                    boolean isNotificationRequired = Boolean.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("ISENABLED", "PerformanceEmailNotification"));
                    if (isNotificationRequired) {
                        try {
                            SDResourceBundle bnd = new SDResourceBundle((ServiceDeskUtil.getInstance().getUserId()));
                            String title = bnd.getString("sdp.notification.cputhreshold.warning");
                            StringBuilder content = new StringBuilder(bnd.getString("sdp.notification.cputhreshold.content1", new Object[]{"<br>", "<br>", cpuThreshold, zuluCpuUsed}));
                            content.append(bnd.getString("sdp.notification.cputhreshold.content2", new Object[]{"<br>"}));
                            content.append("<br>").append(mailContent).append("<br>");
                            content.append(bnd.getString("sdp.notification.cputhreshold.content3", new Object[]{"<br>"}));
                            content.append(bnd.getString("sdp.notification.cputhreshold.content4", new Object[]{"<br><br>"}));
                            // The closing paragraph of the mail depends on whether an MDH setup is
                            // present.
                            if (!MDHSettings.getInstance().isMDHSetup()) {
                                content.append(bnd.getString("sdp.notification.cputhreshold.content5", new Object[]{"<br><ul><li>", "<b>", "</b>", "<b>", "</b>", "</li></ul>"}));
                            } else {
                                content.append(bnd.getString("sdp.notification.cputhreshold.content6", new Object[]{"<br><ul><li>", "<b>", "</b>", "<b>", "</b>", "</li></ul>"}));
                            }
                            DBMonitoring.getInstance().notifySystemError(title, content.toString());
                            lastNotificationTime = currentTime;
                            ServiceDeskUtil.getInstance().populateSystemLog("Performance", "CPU", "CPU crossed threshold.E-mail sent.", "Threshold crossed.", 3, 1);
                        } catch (Exception ex) {
                            ServiceDeskUtil.getInstance().populateSystemLog("Performance", "CPU", "Sending Cpu usage notification FAILED.", "Threshold crossed.", 1, 1);
                            logger.log(Level.SEVERE, "Sending Cpu usage notification FAILED", ex);
                        }
                    }
                }
                logger.log(Level.INFO, "checking of thread CPU usage completed");
                performanceDumpLogger.log(Level.INFO, "************************************END**********************************************");
            } else {
                logger.log(Level.INFO, "Performance dump is not taken as there is no consistent CPU usage");
            }
        } else {
            logger.log(Level.FINE, "Performance dump is not taken as current CPU usage ::{0} does not exceed threshold value", cpuUsage);
        }
        logger.log(Level.FINE, "Current CPU usage value : {0} ", cpuUsage);
    }

    private void checkFreememory() throws Exception {
        getMemoryStat();
        if (usedMemory > memoryThreshold) {
            // Each retry waits 30 seconds and recurses, so a dump decision needs three over-limit
            // readings about a minute apart. The counter keeps the recursion at most two levels
            // deep.
            if (memoryCheckRetries < 2) {
                Thread.sleep(30 * 1000);
                memoryCheckRetries += 1;                //to make sure memory is falling consistently ,2 more times check performed.
                this.checkFreememory();
            } else {
                logger.log(Level.INFO, "Going to take heap dump as remaining memory falls below threshold value consistently");
                performanceDumpLogger.log(Level.INFO, "************************************START********************************************");
                performanceDumpLogger.log(Level.INFO, "heap Dump taken at {0} as remaining memory falls below :: {1}", new Object[]{new Date(), memoryThreshold});
                PerformanceDebug.collectCpuAndMemoryStats(false);
                // Compares epoch day numbers, so a dump needs a gap of more than one day. If the
                // last dump was on day 19000, day 19001 gives 1 and is skipped, while day 19002
                // gives 2 and dumps.
                Long daysDifference = TimeUnit.MILLISECONDS.toDays(new Date().getTime()) - TimeUnit.MILLISECONDS.toDays((lastHeapDumpDate.getTime()));
                if (daysDifference > 1) {
                    HeapDumper.getInstance().dumpHeap();
                    PerformanceDebug.collectPerformanceLogsAsync("High Memory Consumption", false);
                    lastHeapDumpDate = new Date();
                    ServiceDeskUtil.getInstance().populateSystemLog("Performance", "HeapDump", "Heap Dump has been generated as the memory crosses threshold", "Schedule", 3, 1);
                    errorLogEntry = 2;
                } else if (errorLogEntry > 0) {
                    ServiceDeskUtil.getInstance().populateSystemLog("Performance", "HeapDump", "Heap Dump has been already generated for this day as the memory crosses threshold", "Schedule", 3, 1);
                    errorLogEntry--;
                } else {
                    logger.log(Level.INFO, "Skipped taking Heap Dump.Already taken for this day");
                }
                memoryCheckRetries = 0;
                performanceDumpLogger.log(Level.INFO, "************************************END**********************************************");
            }

        } else {
            // A positive counter here means an earlier reading in this chain was over the limit,
            // so the drop back is logged at INFO level.
            if (memoryCheckRetries > 0) {
                logger.log(Level.INFO, "Heap dump is not taken as there is no consistent java free memory");
                memoryCheckRetries = 0;
            } else {
                logger.log(Level.FINE, "Heap dump is not taken as java used memory ::{0} does not falls under threshold value", usedMemory);
            }
        }
        logger.log(Level.FINE, "Current java used memory value :{0} ", usedMemory);
    }

    private void checkDiskIO() throws Exception {
        if (diskIOTiming != 0) {
            diskIOTiming -= 2;
            return;
        }
        diskIOTiming = 10;
        // The four results are read by position, and each has its own limit. The details are
        // printed only when at least one average exceeds its limit, and the list must hold at
        // least four entries.
        ArrayList<FileOperations> fileOperations = CheckDiskIO.getInstance().checkDiskIOStart();
        if (((fileOperations.get(0)).average() > 140000L) || ((fileOperations.get(1)).average() > 90000L) || ((fileOperations.get(2)).average() > 90000L) || ((fileOperations.get(3)).average() > 290000L)) {
            CheckDiskIO.getInstance().printDiskIOResult(fileOperations);
        }

    }

    /**
     * Keeps only the two newest .hprof files, matching the suffix case-insensitively. Files are
     * sorted oldest first by modification time and the first length minus 2 are deleted, so five
     * files lose their three oldest. The log line is written whatever delete returns.
     */
    private void removeAdditionalHeapFiles(String heapDumpDir) {
        File dir = new File(heapDumpDir);
        File[] heapDumpFiles = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".hprof");
            }
        });
        // listFiles returns null when the heap dump directory does not exist
        if (heapDumpFiles != null && heapDumpFiles.length > 2) {
            Arrays.sort(heapDumpFiles, Comparator.comparingLong(File::lastModified));
            for (int count = 0; count < (heapDumpFiles.length - 2); count++) {
                heapDumpFiles[count].delete();
                logger.log(Level.INFO, "Heap dump file deleted : {0}", heapDumpFiles[count]);
            }
        }
    }
}
