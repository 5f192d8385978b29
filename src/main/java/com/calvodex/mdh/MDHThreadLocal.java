package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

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

    public static Long getUserId() {
        return USER.get();
    }

    public static void setUserId(Long userId) {
        USER.set(userId);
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
