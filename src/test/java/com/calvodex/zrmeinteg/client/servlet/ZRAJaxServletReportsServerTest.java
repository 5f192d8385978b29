/*
 * Posts actions to ZRAJaxServlet with the administrator's key and checks the servlet's exchanges
 * with a reports server started through TestReportsServer. The tests cover whether a workspace
 * exists for a password, revoking the key such a check created, the accounts URL the servlet
 * reports, and its refusal of a server whose TLS certificate does not validate. To tell which keys
 * a servlet call created, the tests compare the server's keys map before and after the call.
 */
package com.calvodex.zrmeinteg.client.servlet;

import static com.calvodex.servicedesk.test.ApiClient.adminKey;
import static com.calvodex.servicedesk.test.ApiClient.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.authentication.util.RSAUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.test.TestReportsServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.reports.server.ReportsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/** The servlet's checks against the reports server: its stand-in runs with account a@x, which owns workspace Sales. */
class ZRAJaxServletReportsServerTest {

    private static String post(String params) throws Exception {
        // Only the response body is returned; the status code is not checked.
        return call("POST", "/servlet/ZRAJaxServlet?" + params, adminKey(), null).body();
    }

    private static String isDBExists(String password, String workspace, String server) throws Exception {
        // The password travels RSA-encrypted and URL-encoded as atKey. A null server sends
        // isZROP=false with clientGrid=1, and any other value sends isZROP=true with that server's
        // URL.
        return post("action=isDBExists&emailID=a@x&atKey=" + URLEncoder.encode(RSAUtil.encrypt(password), StandardCharsets.UTF_8)
                + "&isKeyChange=true&zrDBName=" + workspace + (server == null ? "&isZROP=false&clientGrid=1" : "&isZROP=true&zropURL=" + server));
    }

    @Test
    void workspaceExistsOnlyForTheAccountsOwnWorkspaceAndPassword() throws Exception {
        ReportsServer reports = TestReportsServer.start();
        // Without a server URL, the answer is "true" only for the account's own workspace, so
        // Other gives "false".
        assertEquals("true", isDBExists("secret", "Sales", null));
        assertEquals("false", isDBExists("secret", "Other", null));
        assertEquals("true", isDBExists("secret", "Sales", reports.getURL()));
        // Against the server, the right workspace with the wrong password still answers "false".
        assertEquals("false", isDBExists("wrong", "Sales", reports.getURL()));
    }

    @Test
    void theKeyOfACheckIsRevoked() throws Exception {
        ReportsServer reports = TestReportsServer.start();
        Set<String> before = new HashSet<>(reports.keys.keySet());
        assertEquals("true", isDBExists("secret", "Sales", reports.getURL()));
        Set<String> made = new HashSet<>(reports.keys.keySet());
        // Removing the keys that existed before leaves exactly the key the check made.
        made.removeAll(before);
        assertEquals(1, made.size());

        // Revoking answers an empty body, and the key found above must no longer be in the
        // server's map.
        assertEquals("", post("action=deleteZROPAtKey&zropURL=" + reports.getURL()));
        assertFalse(reports.keys.containsKey(made.iterator().next()));
    }

    @Test
    void accountsUrlIsTheReportsServers() throws Exception {
        ReportsServer reports = TestReportsServer.start();
        // getZROPUrl answers the accounts URL taken from the given server.
        assertEquals(reports.getAccountsURL(), post("action=getZROPUrl&zropURL=" + reports.getURL()));
    }

    @Test
    void aServerWhoseCertificateFailsValidationIsNotTrusted() throws Exception {
        Path store = Files.createTempDirectory("tls").resolve("server.p12");
        char[] password = "changeit".toCharArray();
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", store.toString(),
                "-storepass", "changeit", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1").start().waitFor());
        KeyStore keys = KeyStore.getInstance(store.toFile(), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the platform defaults; the server
        // only needs its own key here.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // Every request gets status 200 with no body, since length -1 means no content.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The servlet answers an empty body instead of an accounts URL for this server;
            // stopping it with delay 0 in finally frees the port even when the assertion fails.
            assertEquals("", post("action=getZROPUrl&zropURL=https://127.0.0.1:" + server.getAddress().getPort()));
        } finally {
            server.stop(0);
        }
        // The custom trust store for id 1 either does not exist or does not hold this server's
        // certificate, because getCertificateAlias returns null when no entry matches.
        File trusted = new File(PKIXPathUtil.CUSTOM_TRUSTSTORE_PATH + File.separator + "1", "aplusInteg.p12");
        assertTrue(!trusted.exists() || KeyStore.getInstance(trusted, password).getCertificateAlias(keys.getCertificate("server")) == null);
    }
}
