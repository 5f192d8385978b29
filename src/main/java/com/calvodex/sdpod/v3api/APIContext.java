package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

/**
 * The API call that the current thread runs, and values that its steps share.
 */
public class APIContext {

    private static final ThreadLocal<APIRequest> API_REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<Map<String, Object>> THREAD_LOCAL = ThreadLocal.withInitial(HashMap::new);

    public static APIRequest getAPIRequest() {
        return API_REQUEST.get();
    }

    /** A null request clears the thread's call. */
    public static void setAPIRequest(APIRequest apiRequest) {
        API_REQUEST.set(apiRequest);
    }

    public static Map<String, Object> getThreadLocal() {
        return THREAD_LOCAL.get();
    }
}
