package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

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

    /** Set while the thread works on the organisation's (ESM) outgoing mail settings. */
    private static final ThreadLocal<Boolean> ESM_MAIL_OPERATION = new ThreadLocal<>();

    public static void setEsmMailOperation() {
        ESM_MAIL_OPERATION.set(Boolean.TRUE);
    }

    public static void resetEsmMailOperation() {
        ESM_MAIL_OPERATION.remove();
    }

    /** The HTTP proxy of the settings for the mail server's sign-in, or null without one. */
    public static Proxy getProxy(boolean isIncoming, String mailType, MailAuthType authType) {
        HashMap<String, String> proxy = HttpClientUtil.fetchProxyDetails();
        return proxy.get("proxyHost").isEmpty() ? null : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.get("proxyHost"), Integer.parseInt(proxy.get("proxyPort"))));
    }

    /** The trust store holding the certificates accepted for the mail server's sign-in, e.g. incoming_imap_oauth. */
    public String getCustomTrustStoreModuleName(String direction, String mailType, MailAuthType authType) {
        return direction + "_" + mailType.toLowerCase() + "_" + authType.name().toLowerCase();
    }

    /** The MailServerSettings row of the incoming or outgoing server of the type. */
    public Row getMailServerSettings(boolean isIncoming, String mailType) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("MailServerSettings", "ISINCOMING"), isIncoming, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MailServerSettings", "MAILTYPE"), mailType, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get("MailServerSettings", criteria).getFirstRow("MailServerSettings");
    }

    /**
     * Signs in to the incoming server of the type with its credential's access token (XOAUTH2) and
     * counts the unread mails of its INBOX into request attribute pendingMailCount: {type, message},
     * type success or failure.
     */
    public JSONObject checkIncomingConnectivity(HttpServletRequest request, String mailType) throws Exception {
        Row server = getMailServerSettings(true, mailType);
        Object accessToken = DataAccessUtil.getInstance().get("OauthCredential",
                new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), server.get("CREDENTIALID"), QueryConstants.EQUAL)).getFirstValue("OauthCredential", "ACCESSTOKEN");
        String protocol = mailType.toLowerCase();
        Properties properties = new Properties();
        properties.setProperty("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
        JSONObject result = new JSONObject();
        try {
            Store store = Session.getInstance(properties).getStore(protocol);
            store.connect(server.getString("SERVERNAME"), server.getInt("PORT"), server.getString("EMAILID"), (String) accessToken);
            try {
                Folder inbox = store.getFolder("INBOX");
                request.setAttribute("pendingMailCount", String.valueOf(inbox.getUnreadMessageCount()));
            } finally {
                store.close();
            }
            result.put("type", "success").put("message", new SDResourceBundle(request).getString("sdp.admin.email.addmailsettings.success"));
        } catch (MessagingException e) {
            result.put("type", "failure").put("message", e.getMessage());
        }
        return result;
    }
}
