package com.calvodex.servicedesk.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.xml.XmlDataPopulator;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.calvodex.externalcache.ExternalCacheUtil;
import com.calvodex.servicedesk.perf.task.DiskSpaceLogFileSizeNotificationTask;
import com.calvodex.servicedesk.perf.task.PerformanceMonitoringTask;

import java.io.File;
import java.security.Security;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Brings the help desk up with its web application: registers the crypto provider, opens the
 * database, probes the external cache, loads the first start's data and starts the task engine
 * with the product's tasks; stops the engine when the application stops.
 */
public class SDServerListener implements ServletContextListener {

    private static final Logger LOGGER = Logger.getLogger(SDServerListener.class.getName());

    public void contextInitialized(ServletContextEvent event) {
        Security.addProvider(new BouncyCastleProvider());
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            LOGGER.log(Level.INFO, "Database opened: {0}", connection.getMetaData().getURL());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot open the database", e);
        }
        LOGGER.log(Level.INFO, "External cache {0}:{1} available: {2}, RAM: {3}", new Object[] {PersistenceInitializer.getConfigurationValue("externalcache.host"),
                PersistenceInitializer.getConfigurationValue("externalcache.port"), ExternalCacheUtil.isConnectionAvailable(), ExternalCacheUtil.getRAMSize()});
        loadData();
        Scheduler.getInstance().start();
        schedule("PerformanceMonitoringTask", new PerformanceMonitoringTask());
        schedule("DiskSpaceLogFileSizeNotificationTask", new DiskSpaceLogFileSizeNotificationTask());
    }

    /** Loads conf/helpdesk-data.xml while its first table is empty: at the first start. */
    private static void loadData() {
        try {
            if (DataAccess.get("ESMSecureAttachmentConfig", null).isEmpty()) {
                XmlDataPopulator.populate(new File(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "helpdesk-data.xml"));
                LOGGER.log(Level.INFO, "Loaded conf/helpdesk-data.xml");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot load conf/helpdesk-data.xml: " + e.getMessage(), e);
        }
    }

    /** Runs the task every "<name>.interval" seconds of the settings. */
    private static void schedule(String name, Task task) {
        long interval = Long.parseLong(PersistenceInitializer.getConfigurationValue(name + ".interval"));
        Scheduler.getInstance().scheduleTask(name, task, interval, interval);
    }

    public void contextDestroyed(ServletContextEvent event) {
        Scheduler.getInstance().stop();
    }
}
