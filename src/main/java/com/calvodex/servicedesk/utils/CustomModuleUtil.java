package com.calvodex.servicedesk.utils;

import com.calvodex.common.util.SDModuleDetail;

/**
 * The modules that administrators made.
 */
public class CustomModuleUtil {

    /** The module of the entity, or null for the product's own entities: this installation has no custom modules. */
    public static SDModuleDetail getModuleDetails(String entityName) {
        return null;
    }
}
