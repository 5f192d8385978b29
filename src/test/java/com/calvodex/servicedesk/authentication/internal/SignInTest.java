/*
 * Drives sign-in, the mailed second factor, sign-out and the two-factor settings against the
 * running server over HTTP. Each HttpClient from browser() keeps its own cookies and so acts as
 * one browser session. GreenMail, listening on the server's configured SMTP port, catches the
 * mails that carry the codes, and SQL sets and checks the tables directly. Every test starts from
 * reset(): two-factor off, the OPERATION_TFA access rule off, no login rule, a known password for
 * account 2 and the administrator's enrolled mail restored. A second factor runs signIn, which
 * answers TFA_REQUIRED. It then runs sendSecretCode, reads the code from the newest mail and
 * verifies it. After that a sign-in with the masked password succeeds.
 */
package com.calvodex.servicedesk.authentication.internal;

import static com.calvodex.servicedesk.test.ApiClient.query;
import static com.calvodex.servicedesk.test.ApiClient.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.util.SDAuthUtil;
import com.calvodex.servicedesk.filter.TfaOperationFilter;
import com.calvodex.servicedesk.test.FakeRequest;
import com.calvodex.servicedesk.test.TestServer;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sign-in at /j_security_check, the second factor by mail, sign-out and the two-factor settings. */
class SignInTest {

    private static final String SIGN_IN_PATH = "/j_security_check";
    /**
     * The operation follows mTCall=, and further parameters are appended with "&", as in
     * "verifySecretCode&code=123456".
     */
    private static final String TFA_PATH = "/RestAPI/WC/TwoFactorAction?mTCall=";
    /**
     * The settings action uses the same mTCall scheme as the sign-in action.
     */
    private static final String SETTINGS_PATH = "/TFAAction.do?mTCall=";
    private static GreenMail mail;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        url = TestServer.start();
        // The port comes from the same configuration value the server reads for mail.smtp.port, so
        // every mail the server sends lands in this instance.
        mail = new GreenMail(new ServerSetup(Integer.parseInt(PersistenceInitializer.getConfigurationValue("mail.smtp.port")), "127.0.0.1", "smtp"));
        mail.start();
    }

    /** Leaves the second factor off, as the schema has it, for the tests after these and the program's next start. */
    @AfterAll
    static void stop() throws Exception {
        mail.stop();
        setTFA(false);
    }

    @BeforeEach
    void reset() throws Exception {
        // Tests that need the second factor switch it on themselves after this.
        setTFA(false);
        // With the rule off, settings calls ask for no second factor; only
        // adminSettingsAskForTheSecondFactorWhenTheAccessRuleIsOn and
        // samlSessionsGetTheirTwoFactorNamesOnce switch it on.
        update("UPDATE AccessRule SET ISENABLED = FALSE WHERE NAME = 'OPERATION_TFA'");
        // Without a rule the second factor applies to every user, and getTFALoginRules starts from
        // an empty list.
        update("DELETE FROM LoginConfig WHERE PARAMETER = 'TFA_LOGIN_RULE'");
        // The stored password is the hex SHA-256 of the salt followed by the password, which lets
        // admin2 sign in with admin2pw. ON CONFLICT DO NOTHING lets this run before every test
        // once the row exists.
        update("INSERT INTO AaaPassword (ACCOUNT_ID, PASSWORD, SALT) VALUES (2, encode(sha256('s:admin2pw'), 'hex'), 's:') ON CONFLICT DO NOTHING");
        // settingsSwitchTheSecondFactorAndEnrollByMail changes this address, and the second-factor
        // tests expect the code at the administrator's mailbox.
        update("UPDATE TFAEnrollment SET EMAIL = 'administrator@localhost' WHERE USER_ID = 2");
        // Emptying the mailboxes makes index 0 of getReceivedMessages the first mail of the
        // current test.
        mail.purgeEmailFromAllMailboxes();
    }

    private static void setTFA(boolean enabled) throws Exception {
        // PARAMVALUE holds text, so the flag is bound as "true" or "false".
        update("UPDATE LoginConfig SET PARAMVALUE = ? WHERE CATEGORY = 'TFA' AND PARAMETER = 'TFA_ENABLED'", String.valueOf(enabled));
    }

    private static HttpClient browser() {
        // A new CookieManager per client means a new server session. HttpClient follows no
        // redirects by default, so 302 answers reach the caller as they are.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    private static HttpResponse<String> get(HttpClient browser, String path) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Signs in as the login page does, with the password RSA-encrypted; the asterisks stand for a password already given. */
    private static HttpResponse<String> signIn(HttpClient browser, String name, String password, String... headers) throws Exception {
        // A password starting with "*" is sent as it is, e.g. "**********" after the second
        // factor. Any other password is encrypted with encryptPassword, which decryptPassword
        // reverses.
        String sent = password.startsWith("*") ? password : SDAuthUtil.getSDAuthHandler().encryptPassword(password);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + SIGN_IN_PATH)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&j_password=" + URLEncoder.encode(sent, StandardCharsets.UTF_8)));
        // Extra headers come as name and value pairs, e.g. "APICLIENT", "sdp_mobile".
        // HttpRequest.Builder.headers throws IllegalArgumentException for an odd count.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static long count(String sql) throws Exception {
        // query returns a plain Object; converting through Number gives a long whatever numeric
        // type the driver uses for count(*).
        return ((Number) query(sql)).longValue();
    }

    /** Mails a code to the session's user and gives it, as the last mail received reads it. */
    private static String mailedCode(HttpClient browser, String path) throws Exception {
        // The GET makes the server send the mail, so it must succeed before the inbox is read.
        assertEquals(200, get(browser, path).statusCode());
        MimeMessage[] received = mail.getReceivedMessages();
        // Reads only the newest message, so earlier mails in the same test don't matter. The \b
        // anchors take the first standalone run of exactly six digits, which a seven-digit number
        // cannot match.
        Matcher code = Pattern.compile("\\b(\\d{6})\\b").matcher(GreenMailUtil.getBody(received[received.length - 1]));
        assertTrue(code.find());
        return code.group(1);
    }

    private static void passSecondFactor(HttpClient browser) throws Exception {
        // The browser must already have signed in and received TFA_REQUIRED, or have a session,
        // since the code goes to that session's user.
        String code = mailedCode(browser, TFA_PATH + "sendSecretCode");
        assertEquals(200, get(browser, TFA_PATH + "verifySecretCode&code=" + code).statusCode());
    }

    @Test
    void signInOpensAnAccountSessionWhoseCookieTheApiTakes() throws Exception {
        // Other tests leave sessions behind, so this compares against the count before signing in.
        long sessions = count("SELECT count(*) FROM AaaAccSession");
        HttpClient browser = browser();
        HttpResponse<String> response = signIn(browser, "administrator", "administrator");
        assertEquals(200, response.statusCode());
        assertTrue(new JSONObject(response.body()).getJSONArray("roles").toList().contains("SDAdmin"), response.body());
        assertEquals(sessions + 1, count("SELECT count(*) FROM AaaAccSession"));
        // The newest account session must be linked to exactly one HTTP session row.
        assertEquals(1L, count("SELECT count(*) FROM AaaAccHttpSession h JOIN AaaAccSession s ON s.SESSION_ID = h.SESSION_ID WHERE s.SESSION_ID = (SELECT max(SESSION_ID) FROM AaaAccSession)"));
        // The session cookie alone authorizes the v3 API.
        assertEquals(200, get(browser, "/api/v3/system_logs").statusCode());

        // The mobile app signs in without an account session.
        assertEquals(200, signIn(browser(), "administrator", "administrator", "APICLIENT", "sdp_mobile").statusCode());
        assertEquals(sessions + 1, count("SELECT count(*) FROM AaaAccSession"));
    }

    @Test
    void failedSignInsAnswer401AndAreLogged() throws Exception {
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // The handler on LoginUtil's logger collects the records of failed sign-ins. It is removed
        // in the finally so that it doesn't keep collecting during later tests.
        Logger.getLogger(LoginUtil.class.getName()).addHandler(handler);
        try {
            // 101 characters fails the length check with its own message.
            HttpResponse<String> tooLong = signIn(browser(), "a".repeat(101), "administrator");
            assertEquals(401, tooLong.statusCode());
            assertEquals("The login name may have at most 100 characters.", new JSONObject(tooLong.body()).getString("message"));
            // Exactly 100 characters passes the length check and then fails as an unknown name,
            // which pins the limit at 100.
            HttpResponse<String> unknown = signIn(browser(), "a".repeat(100), "administrator");
            assertEquals(401, unknown.statusCode());
            assertEquals("Invalid login name or password", new JSONObject(unknown.body()).getString("message"));
            assertEquals(401, signIn(browser(), "administrator", "wrong").statusCode());
            // At least one record gives the login name as its first parameter.
            assertTrue(records.stream().anyMatch(r -> "administrator".equals(r.getParameters()[0])));
        } finally {
            Logger.getLogger(LoginUtil.class.getName()).removeHandler(handler);
        }
    }

    @Test
    void secondFactorByMailThenTheMaskedPasswordSignsIn() throws Exception {
        setTFA(true);
        HttpClient browser = browser();
        // With the second factor on, a correct password yields status TFA_REQUIRED rather than a
        // signed-in session.
        assertEquals("TFA_REQUIRED", new JSONObject(signIn(browser, "administrator", "administrator").body()).getString("status"));
        String code = mailedCode(browser, TFA_PATH + "sendSecretCode");
        assertEquals("administrator@localhost", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        // Picks a code that cannot equal the mailed one: if the code is 000000, 000001 is used
        // instead.
        String wrong = code.equals("000000") ? "000001" : "000000";
        // The wrong code answers 400 without spending the right one, which still verifies on the
        // next line.
        assertEquals(400, get(browser, TFA_PATH + "verifySecretCode&code=" + wrong).statusCode());
        assertEquals(200, get(browser, TFA_PATH + "verifySecretCode&code=" + code).statusCode());
        // After verification the masked password stands in for the password given before.
        assertEquals("SUCCESS", new JSONObject(signIn(browser, "administrator", "**********").body()).getString("status"));
        assertEquals(200, get(browser, "/api/v3/system_logs").statusCode());
        // The factor passed lets its own user in again, and no other.
        assertEquals("SUCCESS", new JSONObject(signIn(browser, "administrator", "administrator").body()).getString("status"));
        // admin2 signs in through the same browser yet still gets TFA_REQUIRED, so the passed
        // factor belongs to the administrator alone.
        assertEquals("TFA_REQUIRED", new JSONObject(signIn(browser, "admin2", "admin2pw").body()).getString("status"));

        // A wrong password after the second factor fails, and the enrollment moves to the MFA store.
        update("DELETE FROM MFAEnrollment");
        HttpClient other = browser();
        signIn(other, "administrator", "administrator");
        passSecondFactor(other);
        assertEquals(401, signIn(other, "administrator", "wrong").statusCode());
        // The enrolled address was copied from TFAEnrollment to MFAEnrollment.
        assertEquals("administrator@localhost", query("SELECT EMAIL FROM MFAEnrollment WHERE USER_ID = 2"));
    }

    @Test
    void loginRulesSkipTheSecondFactorForUsersTheyDoNotList() throws Exception {
        setTFA(true);
        // The rule's value is a JSON array of rules, each with a users array of user IDs. Here it
        // lists only user 3.
        update("INSERT INTO LoginConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('TFA', 'TFA_LOGIN_RULE', '[{\"users\":[3]}]')");
        HttpClient browser = browser();
        assertEquals("SUCCESS", new JSONObject(signIn(browser, "administrator", "administrator").body()).getString("status"));
        // A second sign-in through the same browser also skips the factor.
        assertEquals("SUCCESS", new JSONObject(signIn(browser, "administrator", "administrator").body()).getString("status"));
        assertEquals("TFA_REQUIRED", new JSONObject(signIn(browser, "admin2", "admin2pw").body()).getString("status"));
        // Once the rule lists user 2, the check for "administrator" with an empty domain turns
        // true, so the administrator is user 2.
        update("UPDATE LoginConfig SET PARAMVALUE = '[{\"users\":[2]}]' WHERE PARAMETER = 'TFA_LOGIN_RULE'");
        assertTrue(AuthenticationUtil.isTFARequiredForUser("administrator", ""));
    }

    @Test
    void signOutClosesTheAccountSession() throws Exception {
        HttpClient browser = browser();
        signIn(browser, "administrator", "administrator");
        // The highest SESSION_ID is this sign-in's, since the tests run one at a time.
        Object sessionId = query("SELECT max(SESSION_ID) FROM AaaAccSession");
        // Without mTCall the sign-in action answers nothing, and no error.
        assertEquals(200, get(browser, "/RestAPI/WC/TwoFactorAction").statusCode());
        // sessionInvalidate is the sign-out. The lines below check that it sets CLOSETIME, removes
        // the HTTP session link and makes the cookie answer 401.
        assertEquals(200, get(browser, TFA_PATH + "sessionInvalidate").statusCode());
        assertNotNull(query("SELECT CLOSETIME FROM AaaAccSession WHERE SESSION_ID = ?", sessionId));
        assertEquals(0L, count("SELECT count(*) FROM AaaAccHttpSession WHERE SESSION_ID = " + sessionId));
        assertEquals(401, get(browser, "/api/v3/system_logs").statusCode());
    }

    @Test
    void settingsSwitchTheSecondFactorAndEnrollByMail() throws Exception {
        HttpClient browser = browser();
        signIn(browser, "administrator", "administrator");
        // The switch writes "true" into LoginConfig. reset() and stop() turn it off again.
        assertEquals(200, get(browser, SETTINGS_PATH + "enableDisableTwoFactorAuthConfig&enable=true").statusCode());
        assertEquals("true", query("SELECT PARAMVALUE FROM LoginConfig WHERE PARAMETER = 'TFA_ENABLED'"));
        assertEquals(true, new JSONObject(get(browser, SETTINGS_PATH + "getTwoFactorAuthConfig").body()).getBoolean("enabled"));

        // Self-enrollment mails the code to the address given as a parameter, not to the one
        // already enrolled, and the mailbox was purged, so message 0 is this mail.
        String code = mailedCode(browser, SETTINGS_PATH + "sendSelfEnrollmentSecretCode&email=admin2@localhost");
        assertEquals("admin2@localhost", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        // Verifying stores that address in the enrollment of the signed-in user, user 2.
        assertEquals(200, get(browser, SETTINGS_PATH + "verifySelfEnrollmentSecretCode&code=" + code).statusCode());
        assertEquals("admin2@localhost", query("SELECT EMAIL FROM TFAEnrollment WHERE USER_ID = 2"));
        // The code is spent.
        assertEquals(400, get(browser, SETTINGS_PATH + "verifySelfEnrollmentSecretCode&code=" + code).statusCode());

        // Adds enrollments for users 3 and 1 so that the delete has two to remove. ON CONFLICT
        // keeps rows that already exist.
        update("INSERT INTO TFAEnrollment (USER_ID, MODE, EMAIL) VALUES (3, 'MAIL', 'admin2@localhost'), (1, 'MAIL', 'system@localhost') ON CONFLICT DO NOTHING");
        assertEquals(2, new JSONObject(get(browser, SETTINGS_PATH + "deleteEnrolledUsers&user_ids=3,1").body()).getInt("deleted"));
        // string_agg covers the whole table, so any enrollment other than user 2's would fail
        // this.
        assertEquals("2", query("SELECT string_agg(USER_ID::text, ',') FROM TFAEnrollment"));
    }

    @Test
    void backupCodesAreSpentOnceAndTrustedBrowsersSkipTheSecondFactor() throws Exception {
        HttpClient browser = browser();
        signIn(browser, "administrator", "administrator");
        // Each of the ten entries is an object whose "code" is one backup code.
        JSONArray codes = new JSONObject(get(browser, SETTINGS_PATH + "generateBackupVerificationCode").body()).getJSONArray("backup_codes");
        assertEquals(10, codes.length());
        String backupCode = codes.getJSONObject(0).getString("code");
        // A backup code is accepted where a mailed code is expected, and trustBrowser=true makes
        // the browser trusted in the same call.
        assertEquals(200, get(browser, TFA_PATH + "verifySecretCode&trustBrowser=true&code=" + backupCode).statusCode());
        // The same backup code fails the second time.
        assertEquals(400, get(browser, TFA_PATH + "verifySecretCode&code=" + backupCode).statusCode());
        // The export has one line per remaining code: 10 minus the one spent gives 9.
        assertEquals(9, get(browser, SETTINGS_PATH + "exportBackupVerificationCode").body().split("\n").length);

        // The browser's cookie now skips the second factor, until the browser is forgotten.
        setTFA(true);
        // The second factor is on, yet the trusted browser's cookie lets the sign-in succeed
        // without a code.
        assertEquals("SUCCESS", new JSONObject(signIn(browser, "administrator", "administrator").body()).getString("status"));
        JSONArray browsers = new JSONObject(get(browser, SETTINGS_PATH + "getUserTrustedBrowsers").body()).getJSONArray("trusted_browsers");
        assertEquals(1, browsers.length());
        // The listing never reveals the browser's token.
        assertFalse(browsers.getJSONObject(0).has("token"));
        get(browser, SETTINGS_PATH + "deleteUserTrustedBrowser&id=" + browsers.getJSONObject(0).getLong("id"));
        // Counts the whole table, so the single trusted browser is gone and no other is left.
        assertEquals(0L, count("SELECT count(*) FROM TFATrustedBrowser"));
    }

    @Test
    void loginRulesAreReadValidatedAndSaved() throws Exception {
        HttpClient browser = browser();
        signIn(browser, "administrator", "administrator");
        // Both sides pass through JSONObject, so key order and spacing cannot differ. The limit
        // comes back as the string "25".
        assertEquals(new JSONObject("{\"tfa_login_rules\":[],\"tfa_login_rules_users_selection_limit\":\"25\"}").toString(),
                new JSONObject(get(browser, SETTINGS_PATH + "getTFALoginRules").body()).toString());
        String rules = "{\"tfa_login_rules\":[{\"users\":[1]}]}";
        // With the second factor off, any save is refused before the rules are looked at.
        assertSave(browser, "{}", 400, "tfa.login.rules.tfa.disabled");

        setTFA(true);
        // An empty list when nothing is stored yet counts as nothing to save.
        assertSave(browser, "{\"tfa_login_rules\":[]}", 400, "common.nothing.to.save");
        // A rule naming a user ID that doesn't exist is invalid.
        assertSave(browser, "{\"tfa_login_rules\":[{\"users\":[999]}]}", 400, "tfa.login.rules.invalid");
        // A successful save writes exactly one ErrorLog row for this module, checked as audits + 1
        // below.
        long audits = count("SELECT count(*) FROM ErrorLog WHERE SUBERRORMODULE = 'TFALoginRuleConfig'");
        JSONObject saved = assertSave(browser, rules, 200, null);
        // The response echoes the saved rules with each user ID resolved to an object holding its
        // name; user 1 is "System".
        assertEquals("System", saved.getJSONArray("currentTFALoginRules").getJSONObject(0).getJSONArray("users").getJSONObject(0).getString("name"));
        // Stored as compact JSON, just the array without its wrapping key.
        assertEquals("[{\"users\":[1]}]", query("SELECT PARAMVALUE FROM LoginConfig WHERE PARAMETER = 'TFA_LOGIN_RULE'"));
        assertEquals(audits + 1, count("SELECT count(*) FROM ErrorLog WHERE SUBERRORMODULE = 'TFALoginRuleConfig'"));
        // A save without rules empties them, and the next save still finds the row.
        assertSave(browser, "{}", 200, null);
        assertEquals("[]", query("SELECT PARAMVALUE FROM LoginConfig WHERE PARAMETER = 'TFA_LOGIN_RULE'"));
        assertSave(browser, rules, 200, null);

        // Each rule holds no more users than the selection limit.
        update("UPDATE LoginConfig SET PARAMVALUE = '1' WHERE PARAMETER = 'TFA_LOGIN_RULES_MAX_USERS_SELECT_LIMIT'");
        try {
            assertEquals("tfa.login.rules.invalid", AuthenticationUtil.validateTFALoginRules(new JSONArray("[{\"users\":[1,2]}]")).getString("eSTATUS"));
            assertTrue(AuthenticationUtil.validateTFALoginRules(new JSONArray("[{\"users\":[2]}]")).isEmpty());
        } finally {
            update("UPDATE LoginConfig SET PARAMVALUE = '25' WHERE PARAMETER = 'TFA_LOGIN_RULES_MAX_USERS_SELECT_LIMIT'");
        }
    }

    private static JSONObject assertSave(HttpClient browser, String input, int status, String error) throws Exception {
        // The rules go as a URL-encoded input_data parameter of a GET.
        HttpResponse<String> response = get(browser, SETTINGS_PATH + "saveTFALoginRules&input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8));
        // The body is the failure message, which shows the server's reason when the status
        // differs.
        assertEquals(status, response.statusCode(), response.body());
        JSONObject body = new JSONObject(response.body());
        // Failures are checked through the eSTATUS key and successes through sSTATUS being true;
        // the parsed body is returned to the caller.
        if (error != null) {
            assertEquals(error, body.getString("eSTATUS"));
        } else {
            assertTrue(body.getBoolean("sSTATUS"));
        }
        return body;
    }

    @Test
    void adminSettingsAskForTheSecondFactorWhenTheAccessRuleIsOn() throws Exception {
        // With OPERATION_TFA on, the settings action requires a passed second factor even though
        // two-factor sign-in itself is off.
        update("UPDATE AccessRule SET ISENABLED = TRUE WHERE NAME = 'OPERATION_TFA'");
        HttpClient browser = browser();
        signIn(browser, "administrator", "administrator");
        HttpResponse<String> refused = get(browser, SETTINGS_PATH + "getTwoFactorAuthConfig");
        assertEquals(401, refused.statusCode());
        // The refusal names the guarded settings in "ids-url-id".
        assertEquals("tfa_settings", new JSONObject(refused.body()).getString("ids-url-id"));
        // Passing the sign-in factor in the same session unlocks the settings.
        passSecondFactor(browser);
        assertEquals(200, get(browser, SETTINGS_PATH + "getTwoFactorAuthConfig").statusCode());
    }

    @Test
    void samlSessionsGetTheirTwoFactorNamesOnce() throws Exception {
        update("UPDATE AccessRule SET ISENABLED = TRUE WHERE NAME = 'OPERATION_TFA'");
        FakeRequest fake = new FakeRequest();
        fake.session.put("saml", "true");
        fake.session.put("loginName", "administrator");
        fake.session.put("domainName", "");
        // Sets the URL rule of the two-factor action from the ROOT security configuration as the
        // wrapper's urlrule attribute; samlRequestsWithoutAnActionRulePassOn covers the case
        // without it.
        SecurityRequestWrapper request = new SecurityRequestWrapper(fake.build());
        request.setAttribute(SecurityRequestWrapper.ZsecAttributes.urlrule.name(), SecurityFilterProperties.getInstance("ROOT").getURLRule("/RestAPI/WC/TwoFactorAction"));
        List<Object> passed = new ArrayList<>();
        // The user ID is bound on this thread for the filter and cleared in the finally.
        MDHThreadLocal.setUserId(2L);
        try {
            // The chain lambda records each request the filter lets through; the response is null.
            new TfaOperationFilter().doFilter(request, null, (req, res) -> passed.add(req));
            fake.session.put("loginName", "other");
            new TfaOperationFilter().doFilter(request, null, (req, res) -> passed.add(req));
        } finally {
            MDHThreadLocal.setUserId(null);
        }
        assertEquals(2, passed.size());
        assertEquals("administrator", fake.session.get("TFA_LOGIN_NAME"));
        // The empty domain name is stored as "-".
        assertEquals("-", fake.session.get("TFA_DOMAIN_NAME"));
        assertEquals(1L, fake.session.get("ADS_SESSION_LOGIN_ID"));
        // The filter passes the request on without marking the second factor as passed.
        assertNull(fake.session.get("TFA_SUCCESS"));
    }

    @Test
    void samlRequestsWithoutAnActionRulePassOn() throws Exception {
        FakeRequest fake = new FakeRequest();
        fake.session.put("saml", "true");
        List<Object> passed = new ArrayList<>();
        // A SAML session with no urlrule attribute goes straight down the chain.
        new TfaOperationFilter().doFilter(new SecurityRequestWrapper(fake.build()), null, (req, res) -> passed.add(req));
        assertEquals(1, passed.size());
    }
}
