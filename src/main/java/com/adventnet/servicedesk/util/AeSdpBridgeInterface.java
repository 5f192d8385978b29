package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

/**
 * What the help desk asks of the modules that may be built with it (projects, assets, ...).
 */
public interface AeSdpBridgeInterface {

    boolean isUserAllowedToViewProjectsTab();

    Object getApprovalStatusId(String statusName) throws Exception;

    Object getStatusId(String internalName) throws Exception;

    void sendPluginNotification(JSONObject desktopObj, Long userId);

    DataObject getCredProtocolsDO() throws Exception;

    boolean checkIfINCLUDEEXCLUDESGConfigured();

    boolean getIsIntegrationServiceEnabled(String service);

    String getOauthCredentialIDForOpOdMigration() throws Exception;

    void loadZiaBot(Long helpdeskId) throws Exception;

    void defaultTrainingForApprovalPrediction() throws Exception;
}
