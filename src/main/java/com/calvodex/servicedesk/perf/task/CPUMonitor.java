/*
 * Finds the busiest threads by sampling: findHighCPUThreads records each thread's CPU time,
 * sleeps, takes the difference per thread and logs the largest differences with full stacks under
 * the CPUMemStatistics logger.
 */
package com.calvodex.servicedesk.perf.task;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the threads of this JVM that use the most CPU and logs them with their stacks.
 */
public class CPUMonitor {

    private static final Logger LOGGER = Logger.getLogger("CPUMemStatistics");
    private static final int SAMPLE_MILLIS = 500;
    private static final int THREAD_COUNT = 5;

    /** Samples the CPU time of every thread over half a second and logs the five busiest. */
    public static void findHighCPUThreads() {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        Map<Long, Long> used = new HashMap<>();
        for (long id : bean.getAllThreadIds()) {
            used.put(id, bean.getThreadCpuTime(id));
        }
        try {
            Thread.sleep(SAMPLE_MILLIS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and skips the log, since no second reading was taken.
            Thread.currentThread().interrupt();
            return;
        }
        // A thread with no first reading (-1) stays -1, and one that ended during the sleep now
        // reads -1 and turns negative. The filter below drops both, along with idle threads at
        // zero. Threads started during the sleep are not in the map.
        used.replaceAll((id, before) -> before < 0 ? -1 : bean.getThreadCpuTime(id) - before);
        StringBuilder text = new StringBuilder("Threads using the most CPU in " + SAMPLE_MILLIS + " ms:");
        used.entrySet().stream().filter(e -> e.getValue() > 0).sorted(Map.Entry.<Long, Long>comparingByValue(Comparator.reverseOrder())).limit(THREAD_COUNT).forEach(e -> {
            ThreadInfo info = bean.getThreadInfo(e.getKey(), Integer.MAX_VALUE);
            if (info != null) {
                // Integer division to milliseconds: 123_456_789 ns shows as 123 ms.
                text.append("\n\"").append(info.getThreadName()).append("\" ").append(info.getThreadState()).append(", CPU ").append(e.getValue() / 1_000_000).append(" ms");
                for (StackTraceElement frame : info.getStackTrace()) {
                    text.append("\n\tat ").append(frame);
                }
            }
        });
        LOGGER.log(Level.INFO, text.toString());
    }
}
