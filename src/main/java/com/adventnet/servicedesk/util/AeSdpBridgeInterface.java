package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataObject;

/**
 * What the help desk asks of the modules that may be built with it (projects, assets, ...).
 */
public interface AeSdpBridgeInterface {

    boolean isUserAllowedToViewProjectsTab();

    DataObject getCredProtocolsDO() throws Exception;

    boolean checkIfINCLUDEEXCLUDESGConfigured();

    boolean getIsIntegrationServiceEnabled(String service);
}
