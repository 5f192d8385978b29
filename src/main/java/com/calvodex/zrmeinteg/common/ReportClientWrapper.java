/*
 * Caches one reports client per helpdesk id, always keyed by the helpdesk the framework reports as
 * current on the calling thread. getReportClient hands out the cached client, or builds one from
 * the stored configuration and caches it, preferring a stored OAuth credential over an AT key.
 * resetReportClient drops the entry, so the next call rebuilds it.
 */
package com.calvodex.zrmeinteg.common;

import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The reports client of each helpdesk, made from the stored configuration when first asked for.
 */
public class ReportClientWrapper {

    private static ReportClientWrapper reportClientWrapper = null;
    /**
     * HashMap is not thread-safe, so every read and write of this map goes through a synchronized
     * method of the single instance.
     */
    private final Map<Long, ReportClient> reportClients = new HashMap<>();

    public static synchronized ReportClientWrapper getInstance() {
        if (reportClientWrapper == null) {
            reportClientWrapper = new ReportClientWrapper();
        }
        return reportClientWrapper;
    }

    /** Makes the helpdesk's client, signing with the AT key, and sets it. */
    public ReportClient initializeReportClient(String atKey, String url, String accountsUrl) {
        return setReportClient(getInstantReportClient(atKey, url, accountsUrl));
    }

    /** Makes the helpdesk's client, signing with OAuth tokens, and sets it. */
    public ReportClient initializeReportClient(String clientId, String clientSecret, String refreshToken, String url, String accountsUrl) {
        return setReportClient(getInstantReportClient(clientId, clientSecret, refreshToken, url, accountsUrl));
    }

    /**
     * Builds a client without caching it, unlike initializeReportClient.
     */
    public ReportClient getInstantReportClient(String atKey, String url, String accountsUrl) {
        return new ReportClient(url, atKey);
    }

    public ReportClient getInstantReportClient(String clientId, String clientSecret, String refreshToken, String url, String accountsUrl) {
        return new ReportClient(url, accountsUrl, clientId, clientSecret, refreshToken);
    }

    /** The helpdesk's client, made from the stored configuration when none is set; null when none is stored. */
    public synchronized ReportClient getReportClient() throws Exception {
        ReportClient client = reportClients.get(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getCurrentHelpdeskID());
        // With no URL configured, nothing is built and null is returned.
        if (client == null && ConfigurationInterface.getConfigDetails("URL") != null) {
            HashMap config = ConfigurationInterface.getInstance().getConfiguredValues();
            // The credential is checked first, so a stored OAuth credential wins when an AT key is
            // stored as well.
            if (config.get("CredentialID") != null) {
                JSONObject credential = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getZROauthCredentials(config.get("CredentialID"), true);
                // optString with a null default leaves the refresh token null when the credential
                // has none.
                client = initializeReportClient(credential.getString("clientid"), credential.getString("clientsecret"), credential.optString("refreshtoken", null),
                        (String) config.get("URL"), (String) config.get("ACCOUNTSURL"));
            } else if (config.get("ATKey") != null) {
                client = initializeReportClient((String) config.get("ATKey"), (String) config.get("URL"), (String) config.get("ACCOUNTSURL"));
            }
        }
        // When neither a credential nor an AT key is stored, nothing is cached, so every call
        // reads the configuration again.
        return client;
    }

    public synchronized void resetReportClient() {
        reportClients.remove(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getCurrentHelpdeskID());
    }

    private synchronized ReportClient setReportClient(ReportClient client) {
        reportClients.put(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getCurrentHelpdeskID(), client);
        return client;
    }
}
