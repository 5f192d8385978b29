package com.calvodex.zrmeinteg.client.servlet;

import static com.calvodex.servicedesk.test.ApiClient.adminKey;
import static com.calvodex.servicedesk.test.ApiClient.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.servicedesk.authentication.util.RSAUtil;
import com.calvodex.servicedesk.test.TestReportsServer;
import com.zoho.reports.server.ReportsServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The servlet's checks against the reports server: its stand-in runs with account a@x, which owns workspace Sales. */
class ZRAJaxServletReportsServerTest {

    private static String post(String params) throws Exception {
        return call("POST", "/servlet/ZRAJaxServlet?" + params, adminKey(), null).body();
    }

    private static String isDBExists(String password, String workspace, String server) throws Exception {
        return post("action=isDBExists&emailID=a@x&atKey=" + URLEncoder.encode(RSAUtil.encrypt(password), StandardCharsets.UTF_8)
                + "&isKeyChange=true&zrDBName=" + workspace + (server == null ? "&isZROP=false&clientGrid=1" : "&isZROP=true&zropURL=" + server));
    }

    @Test
    void workspaceExistsOnlyForTheAccountsOwnWorkspaceAndPassword() throws Exception {
        ReportsServer reports = TestReportsServer.start();
        assertEquals("true", isDBExists("secret", "Sales", null));
        assertEquals("false", isDBExists("secret", "Other", null));
        assertEquals("true", isDBExists("secret", "Sales", reports.getURL()));
        assertEquals("false", isDBExists("wrong", "Sales", reports.getURL()));
    }

    @Test
    void theKeyOfACheckIsRevoked() throws Exception {
        ReportsServer reports = TestReportsServer.start();
        Set<String> before = new HashSet<>(reports.keys.keySet());
        assertEquals("true", isDBExists("secret", "Sales", reports.getURL()));
        Set<String> made = new HashSet<>(reports.keys.keySet());
        made.removeAll(before);
        assertEquals(1, made.size());

        assertEquals("", post("action=deleteZROPAtKey&zropURL=" + reports.getURL()));
        assertFalse(reports.keys.containsKey(made.iterator().next()));
    }

    @Test
    void accountsUrlIsTheReportsServers() throws Exception {
        ReportsServer reports = TestReportsServer.start();
        assertEquals(reports.getAccountsURL(), post("action=getZROPUrl&zropURL=" + reports.getURL()));
    }
}
