package com.calvodex.servicedesk.sdpapi.v2.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers of the second API version.
 */
public class SDPAPIV2Util {

    private static final SDPAPIV2Util INSTANCE = new SDPAPIV2Util();

    public static SDPAPIV2Util getInstance() {
        return INSTANCE;
    }

    /** The non-empty segments of the path; the second argument is unused. */
    public List<String> getV2URLTokensAsList(String pathInfo, Object unused) {
        List<String> tokens = new ArrayList<>(Arrays.asList(pathInfo.split("/")));
        tokens.removeIf(String::isEmpty);
        return tokens;
    }
}
