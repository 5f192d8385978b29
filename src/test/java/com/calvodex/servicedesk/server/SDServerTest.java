/*
 * Starts the help desk through the shared test server and checks that a plain GET of its root gets
 * an HTTP answer below 500.
 */
package com.calvodex.servicedesk.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.test.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;

class SDServerTest {

    @Test
    void startServesTheWebApplicationOnItsPort() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + "/").openConnection();
        int status = connection.getResponseCode();
        // Any status from 200 to 499 passes, so a login page or a refusal still counts as the web
        // application answering; a 5xx or a connection error fails.
        assertTrue(status >= 200 && status < 500, "HTTP status " + status);
    }
}
