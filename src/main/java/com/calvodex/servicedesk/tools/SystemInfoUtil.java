/*
 * Gathers facts about the machine, the JVM, the product's disk, the database and two stored health
 * flags as property and value rows, renders them as one table, logs it under the HealthMeter
 * logger and then stamps the collection time in the stability config. The singleton keeps no
 * state, so each call reads everything afresh, and the type only changes the report's title.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.calvodex.servicedesk.perf.SDTableLogger;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Health Meter: the machine, the JVM, the database and the product's health flags, logged as
 * one report; records when (StabilityGlobalConfig LastCollectedDateTime of HealthMeter).
 */
public class SystemInfoUtil {

    private static final Logger LOGGER = Logger.getLogger("HealthMeter");
    private static final SystemInfoUtil INSTANCE = new SystemInfoUtil();
    /**
     * Sizes are divided by 1,048,576 in whole numbers, so fractions are dropped: 1,572,864 bytes
     * shows as 1.
     */
    private static final long MEGA = 1024 * 1024;

    public static SystemInfoUtil getInstance() {
        return INSTANCE;
    }

    /** Builds, logs and returns the report titled with the type (ALLINFO for everything). */
    public String getSystemProperties(String type, HttpServletRequest request) throws Exception {
        // The cast needs the JDK's extended operating-system bean, which offers physical memory
        // and CPU load; the CPU load is a fraction from 0.0 to 1.0, or negative when the JVM
        // cannot tell.
        OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        Runtime runtime = Runtime.getRuntime();
        File home = new File(SDDataManager.getInstance().getRootDir());
        StabilityGlobalConfigUtil config = StabilityGlobalConfigUtil.getInstance();
        JSONArray data = new JSONArray();
        add(data, "Operating System", os.getName() + " " + os.getVersion() + " " + os.getArch());
        add(data, "Processors", os.getAvailableProcessors());
        add(data, "System CPU Load", os.getSystemCpuLoad());
        add(data, "Physical Memory (MB)", os.getTotalPhysicalMemorySize() / MEGA + " total, " + os.getFreePhysicalMemorySize() / MEGA + " free");
        add(data, "Java", System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
        // Used heap is committed minus free: 512 MB committed with 200 MB free shows 312 used.
        add(data, "Heap (MB)", runtime.maxMemory() / MEGA + " max, " + (runtime.totalMemory() - runtime.freeMemory()) / MEGA + " used");
        add(data, "Uptime (s)", ManagementFactory.getRuntimeMXBean().getUptime() / 1000);
        add(data, "Disk of " + home + " (MB)", home.getTotalSpace() / MEGA + " total, " + home.getUsableSpace() / MEGA + " free");
        // The connection is closed right after its metadata is read, so it is not held while the
        // report is logged.
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            add(data, "Database", metaData.getDatabaseProductName() + " " + metaData.getDatabaseProductVersion() + ", " + connection.getCatalog());
        }
        // The flags are shown as stored; a missing value becomes the text "null" through add.
        add(data, "OutOfMemory", config.getStabilityConfigValue("OOM", "HealthMeter"));
        add(data, "No ManagedConnections", config.getStabilityConfigValue("NMC", "HealthMeter"));
        String report = new SDTableLogger("Health Meter " + type, new JSONObject().put("columns", new JSONArray().put("Property").put("Value")).put("data", data)).getTableContent();
        LOGGER.log(Level.INFO, report);
        // The time is stamped only after the report is logged, so a failure anywhere above leaves
        // the previous time in place.
        config.updateStabilityGlobalConfigValue("LastCollectedDateTime", "HealthMeter", new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(new Date()));
        return report;
    }

    private static void add(JSONArray data, String property, Object value) {
        // Each row is a two-item array in the order of the Property and Value columns.
        data.put(new JSONArray().put(property).put(String.valueOf(value)));
    }
}
