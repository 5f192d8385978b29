package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * The customer account (key "1": its id) that the current thread works for in a managed-service
 * edition.
 */
public class MSPThreadLocal {

    private static final ThreadLocal<HashMap> ACCOUNT = new ThreadLocal<>();

    public static HashMap get() {
        return ACCOUNT.get();
    }

    public static void set(HashMap account) {
        ACCOUNT.set(account);
    }
}
