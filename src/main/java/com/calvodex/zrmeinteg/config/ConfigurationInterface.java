/*
 * Forwards each configuration call to ZRConfigurator, under the same name or a renamed one, so
 * callers need not reach it directly. The single instance is created lazily under a synchronized
 * getInstance and fetches the ZRConfigurator instance once, in its constructor. getConfigDetails
 * and getConfiguredValues go to static methods instead. getConfigDetails is itself static, so it
 * can be called without getInstance.
 */
package com.calvodex.zrmeinteg.config;

import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * The analytics integration's configuration as the rest of the product sees it: hands each call
 * on to ZRConfigurator, some under another name.
 */
public class ConfigurationInterface {

    private static ConfigurationInterface configurationInterface = null;
    private final ZRConfigurator zrConfigurator;

    /**
     * If ZRConfigurator.getInstance throws, configurationInterface stays null and the next
     * getInstance call tries again.
     */
    private ConfigurationInterface() throws Exception {
        zrConfigurator = ZRConfigurator.getInstance();
    }

    public static synchronized ConfigurationInterface getInstance() throws Exception {
        if (configurationInterface == null) {
            configurationInterface = new ConfigurationInterface();
        }
        return configurationInterface;
    }

    public static String getConfigDetails(String paramName) throws Exception {
        return ZRConfigurator.getZReportsConfigDetails(paramName);
    }

    public HashMap getConfiguredValues() throws Exception {
        return ZRConfigurator.getZRConfiguredValues();
    }

    public boolean isZROP() throws Exception {
        return zrConfigurator.isZROP();
    }

    public boolean getZRIntegrationStatus() throws Exception {
        return zrConfigurator.getZRIntegrationStatus();
    }

    public String getZRDatabaseName() throws Exception {
        return zrConfigurator.getZRDatabaseName();
    }

    public void resetZRDatabasename() {
        zrConfigurator.resetZRDatabaseName();
    }

    public void updateTimeZoneCodeInUploadTool() throws Exception {
        zrConfigurator.updateTimeZoneCodeInZRUploadTool();
    }

    public String getPropertyValue(String propertyName) {
        return zrConfigurator.getPropertyValue(propertyName);
    }

    /**
     * The grids are always requested with the flag false; callers cannot pass true through here.
     */
    public JSONArray getClientGrids() {
        return zrConfigurator.getClientGrids(false);
    }

    public void saveSchedule(String type, String time) throws Exception {
        zrConfigurator.saveSchedule(type, time);
    }

    /**
     * The month text is passed on unchanged to saveZRRetentionSchedule.
     */
    public void scheduleTheRetentionPolicy(String month) throws Exception {
        zrConfigurator.saveZRRetentionSchedule(month);
    }

    /**
     * isZROP travels as text here, unlike the boolean that isZROP of this class returns.
     */
    public boolean isZRDatabaseExists(String emailID, String atKey, String isZROP, String serverURL, String accountsUrl, String zrDBName) throws Exception {
        return zrConfigurator.isDatabaseExists(emailID, atKey, isZROP, serverURL, accountsUrl, zrDBName);
    }

    public Boolean isProxyEnable(String serverURL) throws Exception {
        return zrConfigurator.isProxyEnable(serverURL);
    }

    public String getZropUrlByCache() throws Exception {
        return zrConfigurator.getZropUrlByCache();
    }

    public void saveConfigDetails(ZRConfigurationDefForm zrConfigForm) throws Exception {
        zrConfigurator.saveConfigDetails(zrConfigForm);
    }

    /**
     * Passes the mode and the tokens on unchanged; null tokens are forwarded as they are.
     */
    public void saveConfigDetailsCache(String mode, OauthTokens tokens) throws Exception {
        zrConfigurator.saveConfigDetailsCache(mode, tokens);
    }
}
