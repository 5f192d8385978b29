// Stand-in for the Deluge scripting engine's view of the installation that runs it.
package com.zoho.deluge.livedata;

import com.zoho.deluge.limitation.UserExecutionDetails;

import java.util.Map;

public interface SystemProperties {

    String getServiceName();

    String getAdminMailID();

    String getLoginMailID();

    Long getLoginZUID();

    boolean isLoggerEnabled();

    Map<String, Object> getDelugeExecutionDetails();

    UserExecutionDetails getUserExecutionDetails();
}
