package com.adventnet.servicedesk.utils;

/**
 * The MSP edition's helpers; this is the plain edition, where they record every change.
 */
public class MSPFactory {

    private static final MSPDeskUtil MSP_DESK_UTIL = new MSPDeskUtil();

    public static MSPDeskUtil getMSPDeskUtil() {
        return MSP_DESK_UTIL;
    }

    public static class MSPDeskUtil {

        /** Whether a rename of an account's value is to be recorded for the reports. */
        public boolean checkZRStaticDO(long moduleId, String alias, String oldValue, String newValue, String referToAlias, String referToValue, long pkId) {
            return true;
        }
    }
}
