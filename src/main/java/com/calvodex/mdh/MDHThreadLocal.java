package com.calvodex.mdh;

/**
 * The helpdesk and the user that the current thread works for.
 */
public class MDHThreadLocal {

    private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
    private static final ThreadLocal<Long> USER = new ThreadLocal<>();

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
}
