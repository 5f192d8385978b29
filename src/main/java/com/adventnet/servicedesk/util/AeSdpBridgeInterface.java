package com.adventnet.servicedesk.util;

/**
 * What the help desk asks of the modules that may be built with it (projects, assets, ...).
 */
public interface AeSdpBridgeInterface {

    boolean isUserAllowedToViewProjectsTab();
}
