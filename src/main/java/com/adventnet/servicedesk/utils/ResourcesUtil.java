package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Persistence;

/**
 * The persistence beans of the product.
 */
public class ResourcesUtil {

    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    /** Writes straight to the database, without notifying anyone of the change. */
    public Persistence getPersistenceLite() {
        return DataAccess::add;
    }
}
