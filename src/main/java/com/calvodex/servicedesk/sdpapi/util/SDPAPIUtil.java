package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Helpers of the older API.
 */
public class SDPAPIUtil {

    private static final SDPAPIUtil INSTANCE = new SDPAPIUtil();

    public static SDPAPIUtil getInstance() {
        return INSTANCE;
    }

    /** The executor classes by module, from the properties file of conf; entity names the module asked about. */
    public Map<Object, Object> getModuleClassNamesMap(String entity, String propertiesFile) throws Exception {
        Properties executors = new Properties();
        try (InputStream in = new FileInputStream(SDDataManager.getInstance().getRootDir() + "conf/" + propertiesFile)) {
            executors.load(in);
        }
        return executors;
    }
}
