package com.calvodex.servicedesk.perf.monitoring;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * This class defines an interface for monitoring system metrics.
 */
public interface SystemMonitor {

    /**
     * Evaluated once, when the interface is initialized.
     */
    static final String ROOT_DIR = SDDataManager.getInstance().getRootDir();
    static final Path PATH = Paths.get(ROOT_DIR);
    /**
     * Takes the third-to-last element of the root dir and appends "jre". For example,
     * "/opt/App/server/bin" gives "App/jre". The root dir needs at least three elements.
     */
    public static final String SERVER_PATH = String.valueOf(PATH.getName(PATH.getNameCount() - 3)) + File.separator + "jre";
    /**
     * Maximum number of process rows kept in each table.
     */
    public static final int TOTAL_PROCESS_COUNT = 30;
    public static final int CPU_LOG_LIMIT = 5;
    /**
     * Retrieves system metrics.
     * This method retrieves various system metrics.
     * 
     * @return The system metrics.
     */
    String[] getSystemMetrics();
}
