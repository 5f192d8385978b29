package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;

import org.apache.commons.io.FileUtils;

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
