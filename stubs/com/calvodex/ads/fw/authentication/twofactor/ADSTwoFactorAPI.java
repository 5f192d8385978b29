// Stand-in for the maker's sign-in framework: the second factor by mail (codes, enrollment, trusted browsers, backup codes) and its settings, for the session's TFA_LOGIN_NAME; answers in JSON.
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSTwoFactorAPI {

    private static final ADSTwoFactorAPI INSTANCE = new ADSTwoFactorAPI();
    private static final Logger LOGGER = Logger.getLogger(ADSTwoFactorAPI.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The cookie of a browser the user trusts; it skips the second factor. */
    public static final String TRUSTED_BROWSER_COOKIE = "TFA_TRUSTED_BROWSER";
    private static final long CODE_VALIDITY_MILLIS = 10 * 60 * 1000L;

    public static ADSTwoFactorAPI getInstance() {
        return INSTANCE;
    }

    /** Whether the request carries the cookie of a browser that the user trusts. */
    public static boolean isTrustedBrowser(HttpServletRequest request, Long userId) throws DataAccessException {
        String token = SecurityUtil.getCookie(request, TRUSTED_BROWSER_COOKIE);
        return token != null && !DataAccess.get("TFATrustedBrowser", userCriteria("TFATrustedBrowser", userId)
                .and(new Criteria(Column.getColumn("TFATrustedBrowser", "TOKEN"), token, QueryConstants.EQUAL))).isEmpty();
    }

    public String unspecified(HttpServletRequest request, HttpServletResponse response) {
        return getTwoFactorAuthConfig(request, response);
    }

    /** Ends the session; its sign-in closes its account session as the session goes. */
    public String sessionInvalidate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (request.getSession(false) != null) {
            request.getSession(false).invalidate();
        }
        return write(response, HttpServletResponse.SC_OK, new JSONObject().put("status", "success"));
    }

    public String getEnrollmentDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Row enrollment = getRow("TFAEnrollment", getUserId(request));
        return write(response, HttpServletResponse.SC_OK, new JSONObject().put("enrolled", enrollment != null)
                .put("mode", enrollment == null ? null : enrollment.get("MODE")).put("email", enrollment == null ? null : enrollment.get("EMAIL")));
    }

    /** Mails a new code to the user's enrolled address. */
    public String sendSecretCode(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Row enrollment = getRow("TFAEnrollment", getUserId(request));
        if (enrollment == null) {
            return write(response, HttpServletResponse.SC_BAD_REQUEST, error("The user has not enrolled for the second factor"));
        }
        sendCode(request.getSession(), "TFA_SECRET_CODE", enrollment.getString("EMAIL"));
        return write(response, HttpServletResponse.SC_OK, new JSONObject().put("status", "success").put("email", enrollment.getString("EMAIL")));
    }

    /** Parameter code: the mailed code, or an unused backup code; trustBrowser=true trusts this browser from now on. */
    public String verifySecretCode(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        Long userId = getUserId(request);
        if (takeCode(session, "TFA_SECRET_CODE", request.getParameter("code")) == null && !useBackupCode(userId, request.getParameter("code"))) {
            return write(response, HttpServletResponse.SC_BAD_REQUEST, error("Invalid or expired code"));
        }
        session.setAttribute("TFA_SUCCESS", true);
        TreeMap<Long, JSONObject> factors = (TreeMap<Long, JSONObject>) session.getAttribute("MULTI_FACTOR_AUTH");
        if (factors == null) {
            factors = new TreeMap<>();
            session.setAttribute("MULTI_FACTOR_AUTH", factors);
        }
        factors.put(1L, new JSONObject().put("IS_AUTHENTICATED", true));
        if ("true".equals(request.getParameter("trustBrowser"))) {
            String token = randomHex(24);
            Row browser = new Row("TFATrustedBrowser");
            browser.set("USER_ID", userId);
            browser.set("TOKEN", token);
            browser.set("BROWSER", request.getHeader("User-Agent"));
            browser.set("CREATEDTIME", System.currentTimeMillis());
            add(browser);
            Cookie cookie = new Cookie(TRUSTED_BROWSER_COOKIE, token);
            cookie.setHttpOnly(true);
            cookie.setPath("/");
            cookie.setMaxAge(30 * 24 * 3600);
            response.addCookie(cookie);
        }
        return write(response, HttpServletResponse.SC_OK, new JSONObject().put("status", "success"));
    }

    public String getTwoFactorAuthConfig(HttpServletRequest request, HttpServletResponse response) {
        try {
            return write(response, HttpServletResponse.SC_OK, new JSONObject().put("enabled", ADSTwoFactorHandler.isTwoFactorAuthEnabled())
                    .put("mode", AuthenticationUtil.getLoginConfigValue("TFA", "TFA_MODE"))
                    .put("tfaForAdminConfig", MFAConfigurationUtil.isTFAForAdminConfigurationEnabled()));
        } catch (Exception e) {
            return failed(response, e);
        }
    }

    /** Parameters mode (only MAIL is offered) and tfaForAdminConfig (true/false). */
    public String saveTwoFactorModeConfig(HttpServletRequest request, HttpServletResponse response, JSONObject params, Object auditDetails) {
        try {
            if (params == null || !"MAIL".equals(params.optString("mode", "MAIL"))) {
                return write(response, HttpServletResponse.SC_BAD_REQUEST, error("Only the mode MAIL is offered"));
            }
            setLoginConfig("TFA_MODE", "MAIL");
            UpdateQueryImpl rule = new UpdateQueryImpl("AccessRule");
            rule.setUpdateColumn("ISENABLED", params.optBoolean("tfaForAdminConfig"));
            rule.setCriteria(new Criteria(Column.getColumn("AccessRule", "NAME"), "OPERATION_TFA", QueryConstants.EQUAL));
            DataAccess.update(rule);
            return getTwoFactorAuthConfig(request, response);
        } catch (Exception e) {
            return failed(response, e);
        }
    }

    /** Parameter enable (true/false) switches the second factor on or off. */
    public String enableDisableTwoFactorAuthConfig(HttpServletRequest request, HttpServletResponse response) {
        try {
            setLoginConfig("TFA_ENABLED", String.valueOf(Boolean.parseBoolean(request.getParameter("enable"))));
            return getTwoFactorAuthConfig(request, response);
        } catch (Exception e) {
            return failed(response, e);
        }
    }

    /** The enrolled users. */
    public String getUserEnrollmentConfig(HttpServletRequest request, HttpServletResponse response) {
        try {
            return write(response, HttpServletResponse.SC_OK, new JSONObject().put("enrolled_users", toJSON(DataAccess.get("TFAEnrollment", null), "TFAEnrollment")));
        } catch (Exception e) {
            return failed(response, e);
        }
    }

    /** Parameter user_ids: comma-separated ids of the users whose enrollment goes. */
    public String deleteEnrolledUsers(HttpServletRequest request, HttpServletResponse response) {
        try {
            Object[] userIds = Arrays.asList(request.getParameter("user_ids").split(",")).toArray();
            for (int i = 0; i < userIds.length; i++) {
                userIds[i] = Long.valueOf(((String) userIds[i]).trim());
            }
            int deleted = DataAccess.delete(new Criteria(Column.getColumn("TFAEnrollment", "USER_ID"), userIds, QueryConstants.IN));
            return write(response, HttpServletResponse.SC_OK, new JSONObject().put("status", "success").put("deleted", deleted));
        } catch (Exception e) {
            return failed(response, e);
        }
    }

    public String getSelfEnrollmentConfiguration(HttpServletRequest request, HttpServletResponse response) {
        try {
            return write(response, HttpServletResponse.SC_OK, new JSONObject().put("modes", new JSONArray().put("MAIL")).put("enrolled", getRow("TFAEnrollment", getUserId(request)) != null));
        } catch (Exception e) {
            return failed(response, e);
        }
    }

    public String getSelfEnrollmentDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            return getEnrollmentDetails(request, response);
        } catch (Exception e) {
            return failed(response, e);
        }
    }

    /** Parameter email: the address to enroll, which gets a code. */
    public String sendSelfEnrollmentSecretCode(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String email = request.getParameter("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
            return write(response, HttpServletResponse.SC_BAD_REQUEST, error("A mail address is needed"));
        }
        sendCode(request.getSession(), "TFA_ENROLLMENT_CODE", email);
        return write(response, HttpServletResponse.SC_OK, new JSONObject().put("status", "success").put("email", email));
    }

    /** Parameter code: the code mailed to the new address, which becomes the user's enrollment. */
    public String verifySelfEnrollmentSecretCode(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String email = takeCode(request.getSession(), "TFA_ENROLLMENT_CODE", request.getParameter("code"));
        if (email == null) {
            return write(response, HttpServletResponse.SC_BAD_REQUEST, error("Invalid or expired code"));
        }
        Long userId = getUserId(request);
        DataAccess.delete(userCriteria("TFAEnrollment", userId));
        Row enrollment = new Row("TFAEnrollment");
        enrollment.set("USER_ID", userId);
        enrollment.set("MODE", "MAIL");
        enrollment.set("EMAIL", email);
        enrollment.set("ENROLLEDTIME", System.currentTimeMillis());
        add(enrollment);
        return write(response, HttpServletResponse.SC_OK, new JSONObject().put("status", "success").put("email", email));
    }

    public String getUserTrustedBrowsers(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONArray browsers = toJSON(DataAccess.get("TFATrustedBrowser", userCriteria("TFATrustedBrowser", getUserId(request))), "TFATrustedBrowser");
            // The token is the browser's cookie: it stays with the browser.
            browsers.forEach(browser -> ((JSONObject) browser).remove("token"));
            return write(response, HttpServletResponse.SC_OK, new JSONObject().put("trusted_browsers", browsers));
        } catch (Exception e) {
            return failed(response, e);
        }
    }

    /** Parameter id: the trusted browser to forget. */
    public String deleteUserTrustedBrowser(HttpServletRequest request, HttpServletResponse response) {
        try {
            int deleted = DataAccess.delete(userCriteria("TFATrustedBrowser", getUserId(request))
                    .and(new Criteria(Column.getColumn("TFATrustedBrowser", "ID"), Long.valueOf(request.getParameter("id")), QueryConstants.EQUAL)));
            return write(response, HttpServletResponse.SC_OK, new JSONObject().put("status", "success").put("deleted", deleted));
        } catch (Exception e) {
            return failed(response, e);
        }
    }

    public String getBackupVerificationCode(HttpServletRequest request, HttpServletResponse response) {
        try {
            return write(response, HttpServletResponse.SC_OK, new JSONObject().put("backup_codes", toJSON(DataAccess.get("TFABackupCode", userCriteria("TFABackupCode", getUserId(request))), "TFABackupCode")));
        } catch (Exception e) {
            return failed(response, e);
        }
    }

    /** Replaces the user's backup codes by ten new ones. */
    public String generateBackupVerificationCode(HttpServletRequest request, HttpServletResponse response) {
        try {
            Long userId = getUserId(request);
            DataAccess.delete(userCriteria("TFABackupCode", userId));
            DataObject codes = new WritableDataObject();
            for (int i = 0; i < 10; i++) {
                Row code = new Row("TFABackupCode");
                code.set("USER_ID", userId);
                code.set("CODE", String.format("%08d", RANDOM.nextInt(100_000_000)));
                code.set("USED", false);
                codes.addRow(code);
            }
            DataAccess.add(codes);
            return getBackupVerificationCode(request, response);
        } catch (Exception e) {
            return failed(response, e);
        }
    }

    /** The unused backup codes as a text file, one a line. */
    public String exportBackupVerificationCode(HttpServletRequest request, HttpServletResponse response) {
        try {
            StringBuilder text = new StringBuilder();
            for (Iterator codes = DataAccess.get("TFABackupCode", userCriteria("TFABackupCode", getUserId(request))
                    .and(new Criteria(Column.getColumn("TFABackupCode", "USED"), false, QueryConstants.EQUAL))).get("TFABackupCode", "CODE"); codes.hasNext(); ) {
                text.append(codes.next()).append('\n');
            }
            response.setContentType("text/plain;charset=UTF-8");
            response.setHeader("Content-Disposition", "attachment; filename=\"backup-codes.txt\"");
            response.getWriter().write(text.toString());
            return null;
        } catch (Exception e) {
            return failed(response, e);
        }
    }

    /** The user of the session's TFA_LOGIN_NAME and TFA_DOMAIN_NAME. */
    private static Long getUserId(HttpServletRequest request) throws DataAccessException {
        HttpSession session = request.getSession();
        return AuthUtil.getUserId((String) session.getAttribute("TFA_LOGIN_NAME"), (String) session.getAttribute("TFA_DOMAIN_NAME"));
    }

    private static Criteria userCriteria(String table, Long userId) {
        return new Criteria(Column.getColumn(table, "USER_ID"), userId, QueryConstants.EQUAL);
    }

    private static Row getRow(String table, Long userId) throws DataAccessException {
        return userId == null ? null : DataAccess.get(table, userCriteria(table, userId)).getRow(table);
    }

    private static void add(Row row) throws DataAccessException {
        DataObject rows = new WritableDataObject();
        rows.addRow(row);
        DataAccess.add(rows);
    }

    private static void setLoginConfig(String parameter, String value) throws DataAccessException {
        UpdateQueryImpl update = new UpdateQueryImpl("LoginConfig");
        update.setUpdateColumn("PARAMVALUE", value);
        update.setCriteria(new Criteria(Column.getColumn("LoginConfig", "CATEGORY"), "TFA", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("LoginConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)));
        DataAccess.update(update);
    }

    /** Marks the user's backup code used; false if it is not one of the user's unused codes. */
    private static boolean useBackupCode(Long userId, String code) throws DataAccessException {
        UpdateQueryImpl use = new UpdateQueryImpl("TFABackupCode");
        use.setUpdateColumn("USED", true);
        use.setCriteria(userCriteria("TFABackupCode", userId).and(new Criteria(Column.getColumn("TFABackupCode", "CODE"), code, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("TFABackupCode", "USED"), false, QueryConstants.EQUAL)));
        return code != null && userId != null && DataAccess.update(use) == 1;
    }

    /** Mails a new six-digit code to the address and keeps it in the session under the name, with the address and its expiry. */
    private static void sendCode(HttpSession session, String name, String email) throws Exception {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        Properties properties = new Properties();
        properties.put("mail.smtp.host", PersistenceInitializer.getConfigurationValue("mail.smtp.host"));
        properties.put("mail.smtp.port", PersistenceInitializer.getConfigurationValue("mail.smtp.port"));
        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        message.setFrom(new InternetAddress(PersistenceInitializer.getConfigurationValue("mail.from")));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email));
        message.setSubject("Your verification code");
        message.setText("Your verification code is " + code + ". It is valid for 10 minutes.");
        Transport.send(message);
        session.setAttribute(name, Map.of("code", code, "email", email, "expiry", System.currentTimeMillis() + CODE_VALIDITY_MILLIS));
    }

    /** The address of the session's code of that name if the code matches and has not expired; a matching code is spent. */
    private static String takeCode(HttpSession session, String name, String code) {
        Map<String, Object> sent = (Map<String, Object>) session.getAttribute(name);
        if (sent == null || code == null || !sent.get("code").equals(code.trim())) {
            return null;
        }
        session.removeAttribute(name);
        return (Long) sent.get("expiry") < System.currentTimeMillis() ? null : (String) sent.get("email");
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return HexFormat.of().formatHex(random);
    }

    private static JSONArray toJSON(DataObject data, String table) throws DataAccessException {
        JSONArray rows = new JSONArray();
        for (Iterator it = data.getRows(table); it.hasNext(); ) {
            Row row = (Row) it.next();
            JSONObject json = new JSONObject();
            row.getColumns().forEach(column -> json.put(column.toLowerCase(), row.get(column)));
            rows.put(json);
        }
        return rows;
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("status", "error").put("message", message);
    }

    private static String failed(HttpServletResponse response, Exception e) {
        LOGGER.log(Level.SEVERE, "Two-factor operation failed", e);
        return write(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error(String.valueOf(e.getMessage())));
    }

    /** Writes the JSON answer; no page to forward to, so null. */
    private static String write(HttpServletResponse response, int status, JSONObject json) {
        try {
            response.setStatus(status);
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(json.toString());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot write the answer", e);
        }
        return null;
    }
}
