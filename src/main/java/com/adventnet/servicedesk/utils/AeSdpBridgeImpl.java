package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

/**
 * The help desk's answers to AeSdpBridgeInterface; loaded by name.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    public AeSdpBridgeImpl() {
    }

    /** There is no projects module here. */
    public boolean isUserAllowedToViewProjectsTab() {
        return false;
    }

    /** The protocols of the discovery credentials (table Protocols). */
    public DataObject getCredProtocolsDO() throws Exception {
        return DataAccessUtil.getInstance().get("Protocols", null);
    }

    /** No chat channel is set up here, so none has support groups included or excluded. */
    public boolean checkIfINCLUDEEXCLUDESGConfigured() {
        return false;
    }

    /** No outside service (msTeams, msCalendar, outlookOffice) is integrated here. */
    public boolean getIsIntegrationServiceEnabled(String service) {
        return false;
    }
}
