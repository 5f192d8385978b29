package com.calvodex.servicedesk.perf.monitoring;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A factory class for creating instances of SystemMonitor based on the operating system.
 */
public class SystemMonitorFactory {

    private static final Logger CPU_MEM_STATISTICS_LOGGER = Logger.getLogger("CPUMemStatistics");

    /**
     * Private constructor to prevent instantiation.
     */
    private SystemMonitorFactory() {
    }

    /**
     * Returns the singleton instance of the appropriate SystemMonitor based on the operating system.
     *
     * @return The singleton instance of SystemMonitor.
     */
    public static SystemMonitor getSystemMonitor() {
        // The JVM initializes Holder only once, on the first call, so the monitor is created
        // lazily.
        return Holder.INSTANCE;
    }

    /**
     * Holder class for the singleton instance of SystemMonitor.
     */
    private static class Holder {

        /**
         * This is null on an unsupported OS, so callers must check the result before use.
         */
        private static final SystemMonitor INSTANCE = createSystemMonitor();

        /**
         * Creates the appropriate SystemMonitor based on the operating system.
         *
         * @return The created SystemMonitor.
         */
        private static SystemMonitor createSystemMonitor() {
            String os = System.getProperty("os.name").toLowerCase();
            // "win" is checked first. Linux and Unix names are matched by "nix" or "nux".
            if (os.contains("win")) {
                return new WindowsSystemMonitor();
            } else if (os.contains("nix") || os.contains("nux")) {
                return new LinuxSystemMonitor();
            } else {
                CPU_MEM_STATISTICS_LOGGER.log(Level.SEVERE, "Unsupported operating system. CPU statistics were not collected");
                return null;
            }
        }
    }
}
