package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.iam.security.SecurityUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * The helpdesk and the user that the current thread works for.
 */
public class MDHThreadLocal {

    private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
    private static final ThreadLocal<Long> USER = new ThreadLocal<>();
    private static final ThreadLocal<Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

    public static Long getHelpdesk() {
        return HELPDESK.get();
    }

    /** A null id clears the thread's helpdesk. */
    public static void setHelpdeskId(Long helpdeskId) {
        HELPDESK.set(helpdeskId);
    }

    /** The user bound to the thread, else the signed-in user of the current request's session. */
    public static Long getUserId() {
        if (USER.get() == null && SecurityUtil.getCurrentRequest() != null) {
            HttpSession session = SecurityUtil.getCurrentRequest().getSession(false);
            Credential credential = session == null ? null : (Credential) session.getAttribute(Credential.class.getName());
            return credential == null ? null : credential.getUserId();
        }
        return USER.get();
    }

    public static void setUserId(Long userId) {
        USER.set(userId);
    }

    /** Whether the thread's work skips the check that its records belong to the thread's helpdesk. */
    public static void setUserSkipValidation(boolean skip) {
        setAdditionalInfo("USER_SKIP_VALIDATION", skip);
    }

    /** A flag or value that a caller hands to the code it calls on this thread. */
    public static Object getAdditionalInfo(String key) {
        return ADDITIONAL_INFO.get().get(key);
    }

    public static void setAdditionalInfo(String key, Object value) {
        ADDITIONAL_INFO.get().put(key, value);
    }

    public static void removeAdditionalInfo(String key) {
        ADDITIONAL_INFO.get().remove(key);
    }

    /** Whether the call acts for the organisation rather than one helpdesk; a single-helpdesk setup has no such calls. */
    public static boolean isOrgAdminOperationEnabled() {
        return false;
    }

    /** Whether the call runs in the organisation's (ESM) directory; a single-helpdesk setup has none. */
    public static boolean isESMDirectory() {
        return false;
    }
}
