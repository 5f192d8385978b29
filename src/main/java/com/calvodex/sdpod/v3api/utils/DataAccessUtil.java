package com.calvodex.sdpod.v3api.utils;

/**
 * Reads and writes the tables of the API's entities, as the product's DataAccessUtil does.
 */
public class DataAccessUtil extends com.adventnet.servicedesk.utils.DataAccessUtil {

    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }
}
