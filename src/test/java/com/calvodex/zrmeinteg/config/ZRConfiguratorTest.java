/*
 * Tests that saving the settings of an on-premise reports server stores them, creates or reuses
 * one key on that server, and rewrites the upload tool's common_params.conf. Saves run either by
 * calling ZRConfigurator directly or by posting the setup wizard form after signing in as
 * administrator. Every test starts the application and the reports server, saves
 * common_params.conf first, and writes it back afterwards. Failed saves are checked by comparing a
 * snapshot of every configuration row before and after the call.
 */
package com.calvodex.zrmeinteg.config;

import static com.calvodex.servicedesk.test.ApiClient.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.servicedesk.authentication.util.RSAUtil;
import com.calvodex.servicedesk.test.TestReportsServer;
import com.calvodex.servicedesk.test.TestServer;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.sync.GiyME;
import com.zoho.reports.server.ReportsServer;

import java.io.StringReader;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Saving the configuration of an on-premise reports server (its stand-in: account a@x, password secret, workspace Sales). */
class ZRConfiguratorTest {

    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    private static final Path COMMON_PARAMS = Path.of("../zreports/uploadtool/conf/common_params.conf");
    /**
     * Fixed epoch milliseconds, so the stored FromDate can be compared as its decimal text.
     */
    private static final long FROM_DATE = 1700000000000L;
    private static final SDResourceBundle TEXTS = new SDResourceBundle(Locale.ENGLISH);

    private ReportsServer reports;
    private String commonParams;

    @BeforeEach
    void start() throws Exception {
        // TestServer.start() returns the application's base URL and is called again by post to
        // build request URLs.
        TestServer.start();
        reports = TestReportsServer.start();
        commonParams = Files.readString(COMMON_PARAMS);
    }

    @AfterEach
    void putBackCommonParams() throws Exception {
        Files.writeString(COMMON_PARAMS, commonParams);
    }

    private ZRConfigurationDefForm form(String url, String password) {
        ZRConfigurationDefForm form = new ZRConfigurationDefForm();
        // ZROP on and resetAtKey true make every save here go to the given on-premise server with
        // a new or checked key.
        form.setZROP(true);
        form.setResetAtKey(true);
        form.setRootUserEmailID("a@x");
        form.setRootUserATKey(password);
        form.setURL(url);
        form.setAccountsURL(url + "/iam");
        form.setZrDatabaseName("Sales");
        form.setFromDate(FROM_DATE);
        return form;
    }

    /** A workspace check with a wrong password leaves no key cached; with the right one, its key. */
    private static boolean check(String url, String password) throws Exception {
        // The ZROP flag is passed as the text true and the password RSA-encrypted, as the servlet
        // would pass them.
        return ZRConfigurator.getInstance().isDatabaseExists("a@x", RSAUtil.encrypt(password), "true", url, url + "/iam", "Sales");
    }

    private static Object config(String name) throws Exception {
        return query("SELECT PARAM_VALUE FROM ZohoReportsConfiguration WHERE PARAM_NAME = ?", name);
    }

    private static String rows() throws Exception {
        // Joins every name=value pair, sorted by name with NULL as empty, into one text, so any
        // added, removed or changed row makes two snapshots differ.
        return (String) query("SELECT string_agg(PARAM_NAME || '=' || COALESCE(PARAM_VALUE, ''), ',' ORDER BY PARAM_NAME) FROM ZohoReportsConfiguration");
    }

    /** Posts the configuration page's form to the wizard as the signed-in administrator: the text it answers. */
    private static String wizard(String form) throws Exception {
        // The cookie manager keeps the session cookie from the login, which the second request
        // needs to be accepted as the administrator.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // Only the session cookie matters, so the login response body is discarded.
        browser.send(post("/j_security_check", "j_username=administrator&j_password=administrator"), HttpResponse.BodyHandlers.discarding());
        // forwardTo=zrconfig goes first, and the configuration form's fields are appended after
        // it.
        return browser.send(post("/SetUpWizard.do", "forwardTo=zrconfig&" + form), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static HttpRequest post(String path, String form) throws Exception {
        return HttpRequest.newBuilder(URI.create(TestServer.start() + path)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
    }

    private Set<String> keysMadeBy(Executable action) throws Throwable {
        // Keys that existed before the action are removed from the result; keys the action deletes
        // are not reported.
        Set<String> made = new HashSet<>(reports.keys.keySet());
        action.execute();
        Set<String> after = new HashSet<>(reports.keys.keySet());
        after.removeAll(made);
        return after;
    }

    @Test
    void saveMakesAValidKeyAndStoresTheConfiguration() throws Throwable {
        // A failed check comes first, so the save cannot take a key from an earlier check and must
        // make its own.
        assertFalse(check(reports.getURL(), "wrong"));
        Set<String> made = keysMadeBy(() -> ZRConfigurator.getInstance().saveConfigDetails(form(reports.getURL(), "secret")));

        String key = ConfigurationInterface.getConfigDetails("ATKey");
        // Exactly one key was made, and it is the one the configuration hands out.
        assertEquals(Set.of(key), made);
        // The stored ATKey row holds the value GiyME.giy gives for the key, while getConfigDetails
        // returns the key itself.
        assertEquals(GiyME.giy(key), config("ATKey"));
        assertEquals("a@x", config("EmailID"));
        assertEquals(reports.getURL(), config("URL"));
        assertEquals(reports.getAccountsURL(), config("ACCOUNTSURL"));
        assertEquals("true", config("ZROP"));
        assertEquals("Sales", config("ZRDatabaseName"));
        assertEquals(String.valueOf(FROM_DATE), config("FromDate"));
        assertNull(config("CredentialID"));
        // Resetting the wrapper makes getReportClient build a client from the saved settings,
        // which must validate the account's URI.
        ReportClientWrapper.getInstance().resetReportClient();
        ReportClient client = ReportClientWrapper.getInstance().getReportClient();
        assertTrue(client.isValidate(client.getURI("a@x")));

        Properties conf = new Properties();
        // The rewritten common_params.conf holds the support address from the bundle, the product
        // name, and empty proxy host and password.
        conf.load(new StringReader(Files.readString(COMMON_PARAMS)));
        assertEquals(new SDResourceBundle(Locale.ENGLISH).getString("sdp.admin.zreports.supportemailid"), conf.getProperty("ZOHO_SUPPORT_MAILID"));
        assertEquals("ZOHO", conf.getProperty("PRODUCT_NAME"));
        assertEquals("", conf.getProperty("PROXYHOST"));
        assertEquals("", conf.getProperty("PROXYPASSWORD"));
    }

    @Test
    void saveTakesTheKeyOfAWorkspaceCheck() throws Throwable {
        // A successful check makes one key; the save that follows makes none and stores that same
        // key.
        Set<String> checked = keysMadeBy(() -> assertTrue(check(reports.getURL(), "secret")));
        assertEquals(Set.of(), keysMadeBy(() -> ZRConfigurator.getInstance().saveConfigDetails(form(reports.getURL(), "secret"))));
        assertEquals(checked, Set.of(ConfigurationInterface.getConfigDetails("ATKey")));
    }

    @Test
    void anUnlicensedServerOrAWrongPasswordSavesNothing() throws Exception {
        Properties settings = ReportsServer.load("../conf/reportsserver.properties");
        // A second server from the same properties listens on a free port and reports no license.
        settings.setProperty("port", "0");
        settings.setProperty("sdp.license", "false");
        ReportsServer unlicensed = new ReportsServer(settings).start();
        try {
            // A failed check clears any key cached from another test before the rows are
            // snapshotted.
            assertFalse(check(reports.getURL(), "wrong"));
            String rows = rows();
            IntegrationException e = assertThrows(IntegrationException.class, () -> ZRConfigurator.getInstance().saveConfigDetails(form(unlicensed.getURL(), "secret")));
            // An unlicensed server fails with 6003, and a wrong password against the licensed
            // server fails with 6004.
            assertEquals("sdp.admin.zreports.integration.error.6003", e.getErrorMessage());
            e = assertThrows(IntegrationException.class, () -> ZRConfigurator.getInstance().saveConfigDetails(form(reports.getURL(), "wrong")));
            assertEquals("sdp.admin.zreports.integration.error.6004", e.getErrorMessage());
            // Neither failure changed any configuration row.
            assertEquals(rows, rows());
        } finally {
            unlicensed.stop();
        }
    }

    @Test
    void theWizardSavesByKeyAndNothingWithAWrongPassword() throws Throwable {
        // The form ends with rootUserATKey= so that each call appends its own encrypted password;
        // fromDate is 7.
        String form = "rootUserEmailID=a@x&zrop=true&resetAtKey=true&url=" + reports.getURL() + "&accountsURL=" + reports.getAccountsURL() + "&zrDatabaseName=Sales&fromDate=7&rootUserATKey=";
        assertFalse(check(reports.getURL(), "wrong"));
        String rows = rows();
        // The wizard answers the 6004 text formatted with ServiceDesk and saves nothing.
        assertEquals(TEXTS.getString("sdp.admin.zreports.integration.error.6004", new Object[]{"ServiceDesk"}), wizard(form + URLEncoder.encode(RSAUtil.encrypt("wrong"), StandardCharsets.UTF_8)));
        assertEquals(rows, rows());
        // With the right password it answers the saved text, makes one key and stores it, and
        // keeps FromDate 7 from the form.
        Set<String> made = keysMadeBy(() -> assertEquals(TEXTS.getString("sdp.admin.zreports.configuration.saved"), wizard(form + URLEncoder.encode(RSAUtil.encrypt("secret"), StandardCharsets.UTF_8))));
        assertEquals(Set.of(ConfigurationInterface.getConfigDetails("ATKey")), made);
        assertEquals("7", config("FromDate"));
    }

    @Test
    void theWizardSavesNothingWithoutAnEmail() throws Exception {
        String rows = rows();
        // Without an email the wizard answers the invalid-credentials text and no row changes,
        // even though the workspace and URL are given.
        assertEquals(TEXTS.getString("sdp.admin.zreports.invalid.credentials"), wizard("rootUserATKey=secret&zrop=true&resetAtKey=true&zrDatabaseName=Other&url=" + reports.getURL()));
        assertEquals(rows, rows());
    }
}
