package com.calvodex.servicedesk.test;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.server.SDServer;

import org.apache.catalina.startup.Tomcat;

/**
 * Starts the help desk once per test run, as the README's start does, so that tests run behind it.
 * The task engine is stopped: tests run the scheduled tasks themselves, not when a clock says.
 */
public final class TestServer {

    private static Tomcat tomcat;

    private TestServer() {
    }

    /** The base URL of the running server, starting it on first use. */
    public static synchronized String start() throws Exception {
        if (tomcat == null) {
            tomcat = SDServer.start();
            Scheduler.getInstance().stop();
        }
        return "http://" + PersistenceInitializer.getConfigurationValue("http.address") + ":" + PersistenceInitializer.getConfigurationValue("http.port");
    }
}
