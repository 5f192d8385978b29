package com.calvodex.servicedesk.utils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How users sign in to the help desk: the LoginConfig table and the two-factor login rules.
 */
public class AuthenticationUtil {

    private static final Logger LOGGER = Logger.getLogger(AuthenticationUtil.class.getName());

    /** Users sign in with the help desk's own passwords. */
    public static boolean isLocalAuthEnabled() {
        return true;
    }

    /** No Active Directory is connected here. */
    public static boolean isAdAuthEnabled() {
        return false;
    }

    /** Nor an LDAP directory. */
    public static boolean isLdapAuthEnabled() {
        return false;
    }

    /** Requests of the mobile app carry header APICLIENT sdp_mobile or requestFrom sdpmobilenative. */
    public static boolean isRequestFromMobileApp(HttpServletRequest request) {
        return "sdp_mobile".equals(request.getHeader("APICLIENT")) || "sdpmobilenative".equals(request.getHeader("requestFrom"));
    }

    /** LoginConfig.PARAMVALUE of the category and parameter, or null. */
    public static String getLoginConfigValue(String category, String parameter) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("LoginConfig", "CATEGORY"), category, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("LoginConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
        return (String) DataAccessUtil.getInstance().get("LoginConfig", criteria).getValue("LoginConfig", "PARAMVALUE", null);
    }

    /** Without login rules every user needs the second factor; with rules, only the users that a rule lists. */
    public static boolean isTFARequiredForUser(String loginName, String domainName) {
        try {
            String rules = getLoginConfigValue("TFA", "TFA_LOGIN_RULE");
            if (rules == null || new JSONArray(rules).isEmpty()) {
                return true;
            }
            Long userId = AuthUtil.getUserId(loginName, domainName);
            for (Object rule : new JSONArray(rules)) {
                for (Object user : ((JSONObject) rule).getJSONArray("users")) {
                    if (userId != null && userId == ((Number) user).longValue()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the TFA login rules; the second factor stays required", e);
            return true;
        }
    }

    /**
     * {} when each rule is {"users":[ids]} of known users, no more than the selection limit;
     * else {"eSTATUS":"tfa.login.rules.invalid"}.
     */
    public static JSONObject validateTFALoginRules(JSONArray rules) throws DataAccessException {
        JSONObject result = new JSONObject();
        String limit = getLoginConfigValue("TFA", "TFA_LOGIN_RULES_MAX_USERS_SELECT_LIMIT");
        for (Object rule : rules) {
            JSONArray users = rule instanceof JSONObject && ((JSONObject) rule).length() == 1 ? ((JSONObject) rule).optJSONArray("users") : null;
            boolean valid = users != null && !users.isEmpty() && (limit == null || users.length() <= Integer.parseInt(limit));
            for (int i = 0; valid && i < users.length(); i++) {
                valid = users.opt(i) instanceof Number && getFirstName(users.getLong(i)) != null;
            }
            if (!valid) {
                return result.put("eSTATUS", "tfa.login.rules.invalid");
            }
        }
        return result;
    }

    /** The stored login rules, each user id given with its name: {"users":[{"id":1,"name":"..."}]}. */
    public static JSONArray getModifiedTFALoginRules(HttpServletRequest request) throws DataAccessException {
        String stored = getLoginConfigValue("TFA", "TFA_LOGIN_RULE");
        JSONArray rules = new JSONArray(stored == null ? "[]" : stored);
        for (Object rule : rules) {
            JSONArray users = new JSONArray();
            for (Object id : ((JSONObject) rule).getJSONArray("users")) {
                users.put(new JSONObject().put("id", id).put("name", getFirstName(((Number) id).longValue())));
            }
            ((JSONObject) rule).put("users", users);
        }
        return rules;
    }

    private static String getFirstName(long userId) throws DataAccessException {
        DataObject user = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
        return (String) user.getValue("AaaUser", "FIRST_NAME", null);
    }

    /** Answers with the failure as JSON: {"status":"failure","message":...}, HTTP 500. */
    public static void writeResponse(HttpServletResponse response, Exception e) {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        ServiceDeskUtil.writeResponse(response, new JSONObject().put("status", "failure").put("message", String.valueOf(e.getMessage())).toString(), "application/json", null);
    }
}
