/*
 * Runs the OAuth servlet's popup flows through the running server against a local OauthProvider
 * listening on a port it picks itself. Each flow follows the same path. The servlet answers 302 to
 * the provider's authorize URL, and signIn posts the provider's form with an email and Allow or
 * Cancel. It then returns the answer to the servlet, either through a redirect or through the form
 * the provider posts. The tests check the script page that comes back and the tokens in
 * OauthCredential. The auth and token URLs are pointed at the provider once and restored at the
 * end, and every test starts with no tokens. The postedAnswer field keeps the last form post so
 * that it can be replayed.
 */
package com.calvodex.servicedesk.authentication.oauth.servlet;

import static com.calvodex.servicedesk.test.ApiClient.query;
import static com.calvodex.servicedesk.test.ApiClient.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.authentication.oauth.util.OauthState;
import com.calvodex.servicedesk.authentication.util.RSAUtil;
import com.calvodex.servicedesk.test.TestServer;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.zoho.reports.server.ReportsServer;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oauthprovider.OauthProvider;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The OAuth popups through the running server, with the provider stand-in on a port of its own. */
class OauthServletTest {

    /**
     * Expected messages are built from the English resource bundle, as the servlet's pages read.
     */
    private static final SDResourceBundle BUNDLE = new SDResourceBundle(Locale.ENGLISH);
    private static OauthProvider provider;
    private static String servlet;

    /** One popup: its own cookie jar, no redirects followed. */
    private final HttpClient popup = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    /** The last answer that the provider's page posted back to the servlet. */
    private String postedAnswer;

    @BeforeAll
    static void startProvider() throws Exception {
        servlet = TestServer.start() + "/servlet/OauthServlet";
        Properties settings = new Properties();
        // Port 0 lets the provider pick a free port, and getURL reports the one it took.
        settings.setProperty("oauthprovider.port", "0");
        // Registered clients as id:secret pairs, separated by commas; the flows below use them as
        // client IDs and secrets.
        settings.setProperty("oauthprovider.clients", "mailclient:mailsecret,migclient:migsecret,aaclient:aasecret");
        provider = new OauthProvider(settings).start();
        // Points the auth and token URLs of every OauthCredential row at the provider.
        update("UPDATE OauthCredential SET AUTHURL = ?, TOKENURL = ?", provider.getURL() + "/authorize", provider.getURL() + "/token");
    }

    @AfterAll
    static void stopProvider() throws Exception {
        // Puts back fixed URLs and drops any tokens that the tests left behind.
        update("UPDATE OauthCredential SET AUTHURL = 'http://127.0.0.1:9400/authorize', TOKENURL = 'http://127.0.0.1:9400/token', ACCESSTOKEN = NULL, REFRESHTOKEN = NULL");
        provider.stop();
    }

    @BeforeEach
    void noTokens() throws Exception {
        // Without this, a token stored by one test would satisfy or break the null checks of the
        // next.
        update("UPDATE OauthCredential SET ACCESSTOKEN = NULL, REFRESHTOKEN = NULL");
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return popup.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> get(String url) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)));
    }

    private HttpResponse<String> post(String url, String form) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    private static String location(HttpResponse<String> response) {
        assertEquals(302, response.statusCode(), response.body());
        // orElseThrow fails the test when a 302 has no Location.
        return response.headers().firstValue("Location").orElseThrow();
    }

    /** The hidden inputs of the page's form, as a form body. */
    private static String hiddenInputs(String page) {
        StringBuilder form = new StringBuilder();
        // Matches only inputs written with exactly this attribute order and closing.
        Matcher input = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(page);
        while (input.find()) {
            // Only the first pair goes without "&". &quot; is unescaped before &amp;, so
            // "&amp;quot;" yields "&quot;" rather than a quote. Values are URL-encoded, but names
            // are not.
            form.append(form.length() == 0 ? "" : "&").append(input.group(1)).append('=')
                    .append(URLEncoder.encode(input.group(2).replace("&quot;", "\"").replace("&amp;", "&"), StandardCharsets.UTF_8));
        }
        return form.toString();
    }

    /** Signs in at the provider's page (Allow or Cancel) and brings its answer back to the servlet: by GET after a 302, else by the form it posts. */
    private HttpResponse<String> signIn(String authUri, String email, String decision) throws Exception {
        // The provider's page carries the authorize parameters in its hidden inputs.
        String page = get(authUri).body();
        HttpResponse<String> answer = post(provider.getURL() + "/authorize", hiddenInputs(page) + "&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&decision=" + decision);
        // A 302 means the answer comes back in the redirect URL, and following it hands the answer
        // to the servlet.
        if (answer.statusCode() == 302) {
            return get(location(answer));
        }
        // Otherwise the provider answers with a form that posts to the redirect URI; the test
        // reads its action and posts the hidden inputs itself.
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(answer.body());
        assertTrue(action.find(), answer.body());
        // Kept so a test can post the same answer again.
        postedAnswer = hiddenInputs(answer.body());
        return post(action.group(1), postedAnswer);
    }

    private static Object token(int credentialId, String column) throws Exception {
        // The column name is put into the SQL as given; the credential ID is bound as a long.
        return query("SELECT " + column + " FROM OauthCredential WHERE CREDENTIALID = ?", (long) credentialId);
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port, which the socket frees on closing.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void incomingMailServerStoresTheTokensAndCountsTheUnreadMails() throws Exception {
        ServerSetup imap = new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_IMAP);
        // With authentication disabled, GreenMail accepts whatever login the server's mail client
        // makes.
        GreenMail greenMail = new GreenMail(imap).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        greenMail.start();
        try {
            // Points the IMAP settings at this server; the finally puts back 3143.
            update("UPDATE MailServerSettings SET PORT = ? WHERE MAILTYPE = 'IMAP'", imap.getPort());
            GreenMailUser mailbox = greenMail.setUser("helpdesk@localhost", "helpdesk@localhost", "unused");
            // Two mails are delivered, which the success page reports as the pending count '2'.
            for (String subject : new String[]{"Printer down", "VPN"}) {
                mailbox.deliver(GreenMailUtil.createTextEmail("helpdesk@localhost", "user@localhost", subject, "Help", imap));
            }
            String authUri = location(get(servlet + "?module=mail&isIncoming=true&mailType=IMAP"));
            // The authorize URL must ask for the form-post answer, account selection and offline
            // access.
            assertTrue(authUri.startsWith(provider.getURL() + "/authorize?") && authUri.contains("response_mode=form_post")
                    && authUri.contains("prompt=select_account") && authUri.contains("access_type=offline"), authUri);

            String page = signIn(authUri, "helpdesk@localhost", "Allow").body();
            assertEquals("<script>var winOpener = window.opener;winOpener.showalert('success', '" + BUNDLE.getString("sdp.admin.email.addmailsettings.success")
                    + "', 'timeout=5');window.close();winOpener.updatePendingCount('2');winOpener.updateErrorMailCount('-');</script>", page);
            // The incoming flow stores both tokens on credential 1.
            assertNotNull(token(1, "ACCESSTOKEN"));
            assertNotNull(token(1, "REFRESHTOKEN"));
        } finally {
            greenMail.stop();
            update("UPDATE MailServerSettings SET PORT = 3143 WHERE MAILTYPE = 'IMAP'");
        }
    }

    @Test
    void outgoingMailServerTakesOnlyItsOwnMailbox() throws Exception {
        String page = signIn(location(get(servlet + "?module=mail&isIncoming=false&mailType=SMTP")), "other@localhost", "Allow").body();
        // Signing in with a mailbox other than the outgoing one fails with a mismatch that names
        // the address, and stores nothing.
        assertTrue(page.contains("showalert('failure', '" + BUNDLE.getString("mail.oauth.error.email.mismatch", new Object[]{"other@localhost"}) + "', 'isAutoHide=false')"), page);
        assertNull(token(2, "REFRESHTOKEN"));

        // Only the outgoing server's own mailbox succeeds.
        page = signIn(location(get(servlet + "?module=mail&isIncoming=false&mailType=SMTP")), "helpdesk@localhost", "Allow").body();
        assertEquals("<script>var winOpener = window.opener;winOpener.showalert('success', '" + BUNDLE.getString("sdp.admin.email.addmailsettings.success")
                + "', 'timeout=5');window.close();</script>", page);
        // The outgoing flow writes credential 2 only, and credential 1 stays empty.
        assertNotNull(token(2, "REFRESHTOKEN"));
        assertNull(token(1, "REFRESHTOKEN"));

        // The code is good for one grant: posted again, the provider's refusal is shown.
        page = post(servlet, postedAnswer).body();
        // The servlet shows the provider's error text as it came.
        assertTrue(page.contains("showalert('failure', 'The code is unknown, used, or not granted to this client and redirect URI', 'isAutoHide=false')"), page);
    }

    @Test
    void migrationStoresTheTokensOfItsCredential() throws Exception {
        String authUri = location(get(servlet + "?module=opodmigration"));
        // The migration flow asks for read and write scopes, forces consent and uses migclient.
        assertTrue(authUri.contains("scope=migrate.read+migrate.write") && authUri.contains("prompt=consent") && authUri.contains("client_id=migclient"), authUri);
        String page = signIn(authUri, "admin@cloud", "Allow").body();
        // The nonce can be any non-empty value, and Pattern.quote keeps the bundle message from
        // being read as a regex.
        assertTrue(page.matches("<script nonce=\"[^\"]+\">window\\.opener\\.showalert\\('success', '" + Pattern.quote(BUNDLE.getString("admin.optood.oauthsettings.success"))
                + "', 'timeout=5'\\);window\\.opener\\.showMoveData\\(\\);window\\.close\\(\\);</script>"), page);
        // The migration flow stores both tokens on credential 3.
        assertNotNull(token(3, "ACCESSTOKEN"));
        assertNotNull(token(3, "REFRESHTOKEN"));
    }

    @Test
    void cancelledOrInvalidPopupsStoreNothing() throws Exception {
        // Cancel re-enables the opener's inputs, closes the popup and stores nothing.
        assertEquals("<script>window.opener.enableInputs();window.close();</script>", signIn(location(get(servlet + "?module=opodmigration")), "admin@cloud", "Cancel").body());
        // No parameters at all sends the browser to the error page.
        assertTrue(location(get(servlet)).endsWith("/jsp/AuthError.jsp"));
        // A code posted without any state goes to the same error page.
        assertTrue(location(post(servlet, "code=abc")).endsWith("/jsp/AuthError.jsp"));
        // A mail flow without mailType also ends at the error page.
        assertTrue(location(get(servlet + "?module=mail&isIncoming=true")).endsWith("/jsp/AuthError.jsp"));
        // An unsupported mail type ends on the error page with a message key.
        assertTrue(location(get(servlet + "?module=mail&isIncoming=true&mailType=POP3")).endsWith("/AuthError.jsp?ErrorMsg=sdp.vulnerability.error.unknownexception.msg"));

        // The provider's answer to one popup, brought back in a session that started no flow.
        String authUri = location(get(servlet + "?module=mail&isIncoming=false&mailType=SMTP"));
        HttpResponse<String> answer = post(provider.getURL() + "/authorize", hiddenInputs(get(authUri).body()) + "&email=helpdesk%40localhost&decision=Allow");
        // A new HttpClient has none of the popup's cookies, so the servlet finds no flow for the
        // state and rejects it.
        String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(servlet)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(hiddenInputs(answer.body()))).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(page.contains("showalert('failure', '" + BUNDLE.getString("auth.oauth.error.state.invalid") + "', 'isAutoHide=false')"), page);
        assertNull(token(2, "REFRESHTOKEN"));
        assertNull(token(3, "REFRESHTOKEN"));
    }

    @Test
    void analyticsSavesTheCachedConfigurationWithTheTokens() throws Exception {
        // The configuration rewrites this file, so its content is saved here and written back in
        // the finally.
        Path commonParams = Path.of("../zreports/uploadtool/conf/common_params.conf");
        String savedParams = Files.readString(commonParams);
        Properties settings = ReportsServer.load("../conf/reportsserver.properties");
        // Port 0 again lets the reports server pick a free port.
        settings.setProperty("port", "0");
        ReportsServer reportsServer = new ReportsServer(settings).start();
        String reports = reportsServer.getURL();
        String wizard = TestServer.start() + "/SetUpWizard.do";
        try {
            // Signs in the popup's client, whose cookies carry the session to the wizard.
            post(TestServer.start() + "/j_security_check", "j_username=administrator&j_password=administrator");
            // The wizard answers with the "configuration kept" message before the OAuth popup has
            // run.
            assertEquals(BUNDLE.getString("sdp.admin.zreports.configuration.kept"), post(wizard, "forwardTo=zrconfig&oauth=true&resetAtKey=true&rootUserEmailID=a@x&url=" + reports + "&accountsURL=" + provider.getURL()
                    + "&clientID=aaclient&clientSecret=aasecret&zrDatabaseName=Sales&isSSOEnabled=false").body());
            String expected = "window.opener.location = '/SetUpWizard.do?forwardTo=zrconfig';window.close();</script>";
            // With a wrong secret or a right one, the popup sends its opener back to the zrconfig
            // step and closes.
            assertTrue(analytics(reports, "wrong").endsWith(expected));
            // After the wrong secret, the sync status reads Failed with the invalid-credentials
            // message.
            assertEquals(Map.of("SyncStatus", "Failed", "SyncError", BUNDLE.getString("sdp.admin.zreports.invalid.credentials", new Object[]{"Advanced Analytics", "Email Id", "ClientID, ClientSecret"})),
                    new JSONObject(get(wizard + "?forwardTo=zrconfig").body()).toMap());

            assertTrue(analytics(reports, "aasecret").endsWith(expected));
            // After the right secret, the sync status reads OAUTHSUCCESS.
            assertEquals(Map.of("SyncStatus", "OAUTHSUCCESS", "SyncError", BUNDLE.getString("sdp.admin.zreports.configuration.saved")), new JSONObject(get(wizard + "?forwardTo=zrconfig").body()).toMap());
            // CredentialID is stored as text and leads to the OauthCredential row of module
            // aainteg.
            Object credentialId = query("SELECT PARAM_VALUE FROM ZohoReportsConfiguration WHERE PARAM_NAME = 'CredentialID'");
            assertEquals("aainteg", query("SELECT MODULE FROM OauthCredential WHERE CREDENTIALID = ?", Long.valueOf((String) credentialId)));
            assertEquals("a@x", query("SELECT PARAM_VALUE FROM ZohoReportsConfiguration WHERE PARAM_NAME = 'EmailID'"));
        } finally {
            // Cleanup undoes every change the save made: the server, the file, the cached report
            // client, the credential row, the configuration values and the ZRSync values.
            reportsServer.stop();
            Files.writeString(commonParams, savedParams);
            ReportClientWrapper.getInstance().resetReportClient();
            update("DELETE FROM OauthCredential WHERE MODULE = 'aainteg'");
            update("UPDATE ZohoReportsConfiguration SET PARAM_VALUE = NULL WHERE PARAM_NAME IN ('CredentialID', 'EmailID', 'URL', 'ACCOUNTSURL', 'TPLT_EmailID', 'ZRDatabaseName', 'orgId')");
            update("UPDATE ZRDynamicValuesInfo SET PARAM_VALUE = NULL WHERE CATEGORY = 'ZRSync'");
        }
    }

    @Test
    void analyticsStateSentToTheProviderHoldsNoClient() throws Exception {
        JSONObject oauthJson = new JSONObject().put("clientid", RSAUtil.encrypt("aaclient")).put("clientsecret", RSAUtil.encrypt("aasecret")).put("scope", "analytics.read")
                .put("authurl", provider.getURL() + "/authorize").put("tokenurl", provider.getURL() + "/token");
        // Reads the state parameter from the provider URL the servlet redirects to.
        Matcher state = Pattern.compile("[?&]state=([^&]*)").matcher(location(get(servlet + "?module=aainteg&mode=save&OauthJSON=" + URLEncoder.encode(oauthJson.toString(), StandardCharsets.UTF_8))));
        assertTrue(state.find());
        // The state carries only module and mode; the client ID, the secret and the rest of
        // OauthJSON stay out of it.
        assertEquals(Map.of("module", "aainteg", "mode", "save"), OauthState.parse(state.group(1)).getParams());
    }

    /** The analytics popup, its client secret as given, RSA-encrypted as the wizard sends it: the page that comes back. */
    private String analytics(String reports, String secret) throws Exception {
        // Unlike the state test above, this JSON includes the URL of the reports server.
        JSONObject oauthJson = new JSONObject().put("clientid", RSAUtil.encrypt("aaclient")).put("clientsecret", RSAUtil.encrypt(secret)).put("scope", "analytics.read")
                .put("URL", reports).put("authurl", provider.getURL() + "/authorize").put("tokenurl", provider.getURL() + "/token");
        String authUri = location(get(servlet + "?module=aainteg&mode=save&OauthJSON=" + URLEncoder.encode(oauthJson.toString(), StandardCharsets.UTF_8)));
        return signIn(authUri, "a@x", "Allow").body();
    }
}
