package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;

import org.apache.commons.io.FileUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The help desk's answers to AeSdpBridgeInterface; loaded by name.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    private static final Logger LOGGER = Logger.getLogger(AeSdpBridgeImpl.class.getName());

    public AeSdpBridgeImpl() {
    }

    /** There is no projects module here. */
    public boolean isUserAllowedToViewProjectsTab() {
        return false;
    }

    /** The STATUSID of the approval status of the name, or null. */
    public Object getApprovalStatusId(String statusName) throws Exception {
        return statusId("ApprovalStatusDefinition", "STATUSNAME", statusName);
    }

    /** The STATUSID of the request status of the internal name, or null. */
    public Object getStatusId(String internalName) throws Exception {
        return statusId("StatusDefinition", "INTERNALNAME", internalName);
    }

    private Object statusId(String table, String column, String name) throws Exception {
        DataObject status = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), name, QueryConstants.EQUAL));
        return status.containsTable(table) ? status.getFirstValue(table, "STATUSID") : null;
    }

    /** No notification plugin is installed here: the notification is logged. */
    public void sendPluginNotification(JSONObject desktopObj, Long userId) {
        LOGGER.log(Level.INFO, "Plugin notification to user {0}: {1}", new Object[]{String.valueOf(userId), desktopObj.opt("type")});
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

    /** The OAuth credential (table OauthCredential) of the migration to the cloud: the one of MODULE opodmigration. */
    public String getOauthCredentialIDForOpOdMigration() throws Exception {
        return String.valueOf(DataAccessUtil.getInstance().get("OauthCredential", new Criteria(Column.getColumn("OauthCredential", "MODULE"), "opodmigration", QueryConstants.EQUAL))
                .getFirstValue("OauthCredential", "CREDENTIALID"));
    }

    /** Gives the helpdesk its own copy of the Zia bot's definition (ZIA/bot/sdpbot_<id>.json). */
    public void loadZiaBot(Long helpdeskId) throws Exception {
        String botDir = SDDataManager.getInstance().getRootDir() + "ZIA" + File.separator + "bot" + File.separator;
        FileUtils.copyFile(new File(botDir + "sdpbot.json"), new File(botDir + "sdpbot_" + helpdeskId + ".json"));
    }

    /** Gives the thread's helpdesk the default approval-prediction training data (emailapproval-<id>.csv). */
    public void defaultTrainingForApprovalPrediction() throws Exception {
        String approvalDir = SDDataManager.getInstance().getRootDir() + "ZIA" + File.separator + "dataset" + File.separator + "approval" + File.separator;
        FileUtils.copyFile(new File(approvalDir + "default-emailapproval.csv"), new File(approvalDir + "emailapproval-" + MDHThreadLocal.getHelpdesk() + ".csv"));
    }
}
