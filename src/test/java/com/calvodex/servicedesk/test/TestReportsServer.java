package com.calvodex.servicedesk.test;

import com.zoho.reports.server.ReportsServer;

/**
 * Starts the reports-server stand-in once per test run, on the port of its settings, as
 * bin/startreports.sh does.
 */
public final class TestReportsServer {

    private static ReportsServer server;

    private TestReportsServer() {
    }

    public static synchronized ReportsServer start() throws Exception {
        if (server == null) {
            server = new ReportsServer(ReportsServer.load("../conf/reportsserver.properties")).start();
        }
        return server;
    }
}
