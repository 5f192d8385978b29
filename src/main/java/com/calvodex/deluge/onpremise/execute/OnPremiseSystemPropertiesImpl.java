/*
 * Supplies fixed on-premise answers to the engine's system-property queries: empty admin and login
 * mail IDs, login ZUID 0, logging enabled and the service name "zoho". Each instance keeps one
 * execution-details object and one details map, and the getters return those same objects on every
 * call.
 */
package com.calvodex.deluge.onpremise.execute;

import com.zoho.deluge.limitation.UserExecutionDetails;
import com.zoho.deluge.livedata.SystemPropertiesImpl;

import java.util.HashMap;

public class OnPremiseSystemPropertiesImpl extends SystemPropertiesImpl {
    /**
     * The same object is returned by every getUserExecutionDetails call on this instance.
     */
    OnPremiseUserExecutionDetails userExecutionDetails = new OnPremiseUserExecutionDetails();
    HashMap<String, Object> delugeExecutionDetails = new HashMap();
    public String getAdminMailID() {
        return "";
    }

    public String getLoginMailID() {
        return "";
    }

    public Long getLoginZUID() {
        return 0L;
    }

    public boolean isLoggerEnabled() {
        return true;
    }

    public HashMap<String, Object> getDelugeExecutionDetails() {
        // Each call writes CURRENT_PRODUCTNUMBER = 100 into the shared map again, so callers
        // always see that entry even if they changed it.
        delugeExecutionDetails.put("CURRENT_PRODUCTNUMBER",100);
        return delugeExecutionDetails;
    }

    public UserExecutionDetails getUserExecutionDetails() {
        return userExecutionDetails;
    }

    @Override
    public String getServiceName() {
        return "zoho";
    }
}
