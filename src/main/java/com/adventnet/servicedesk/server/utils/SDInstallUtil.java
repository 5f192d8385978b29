package com.adventnet.servicedesk.server.utils;

import com.adventnet.persistence.PersistenceInitializer;

/**
 * Facts about how this installation is set up.
 */
public class SDInstallUtil {

    /** The port the web server listens on (http.port of the settings). */
    public static String getWebServerPort() {
        return PersistenceInitializer.getConfigurationValue("http.port");
    }
}
