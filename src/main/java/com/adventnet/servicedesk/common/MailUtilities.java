package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The mail settings of the help desk.
 */
public class MailUtilities {

    private static final MailUtilities INSTANCE = new MailUtilities();

    /** The outgoing mail settings that the help desks share once there are several (GlobalConfig category). */
    private static final String ESM_OUTGOING_MAIL = "ESM_OUTGOING_MAIL";
    private static final String[] OUTGOING_SETTINGS = {"mail.smtp.host", "mail.smtp.port", "mail.from"};

    public static MailUtilities getInstance() {
        return INSTANCE;
    }

    /** The addresses mail is fetched for, comma separated: the help desk fetches no incoming mail. */
    public String getIncomingMailAliases() {
        return "";
    }

    /** Copies the default outgoing mail settings (server, port, sender) to the ESM level. */
    public void migrateDefaultOutgoingSettings() throws DataAccessException {
        for (String setting : OUTGOING_SETTINGS) {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(setting, ESM_OUTGOING_MAIL, PersistenceInitializer.getConfigurationValue(setting));
        }
    }

    public void deleteESMOutgoingSettings() throws DataAccessException {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), ESM_OUTGOING_MAIL, QueryConstants.EQUAL));
    }
}
