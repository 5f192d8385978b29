package com.adventnet.servicedesk.server.utils;

import java.io.File;

/**
 * Facts about this installation.
 */
public class SDDataManager {

    private static final SDDataManager INSTANCE = new SDDataManager();

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    /**
     * The server home (system property server.dir), ending with a separator so that callers can
     * append "custom" or "conf" directly.
     */
    public String getRootDir() {
        return System.getProperty("server.dir", "..") + File.separator;
    }

    /** This is an installation, not the online demo. */
    public boolean isDemoBuild() {
        return false;
    }

    /** The name the product shows for itself. */
    public String getProductName() {
        return "ServiceDesk";
    }

    /** The number of this build of the product. */
    public int getBuildNumber() {
        return 1;
    }
}
