/*
 * Carries the integration's settings between the configuration page, the reports server and the
 * code that stores them: server and accounts addresses, the root user with an AT key or OAuth
 * client credentials, the database name and plan details. Each setting is a plain field with a
 * getter and a setter. Setters store values as given, with no checks; the one conversion is the
 * SSO flag, which is kept as text and read back as a Boolean.
 */
package com.calvodex.zrmeinteg.client.form;

/**
 * The analytics integration's configuration as the configuration page submits it; the plan
 * fields are filled from the reports server.
 */
public class ZRConfigurationDefForm {

    private String rootUserEmailID;
    private String rootUserATKey;
    private String orgID;
    private String zrDatabaseName;
    private String url;
    private String accountsURL;
    /**
     * Protocol, host and port stay as text, and nothing here parses or checks them, so a port such
     * as 8080 is held as the string "8080".
     */
    private String protocol;
    private String host;
    private String port;
    private String templateEmailId;
    /**
     * updateZROauthCredentials copies the client ID and secret onto the stored OAuth credential
     * row.
     */
    private String clientID;
    private String clientSecret;
    /**
     * May stay null; updateZROauthCredentials stores this value only when the tokens it is given
     * carry no refresh token of their own.
     */
    private String refreshToken;
    private String plan;
    private String trialStatus;
    private String licenseExpiryDate;
    /**
     * These flags read false until a setter runs; no default is taken from anywhere else.
     */
    private boolean zrop;
    private boolean oauth;
    private boolean resetAtKey;
    /**
     * Held as text, so the submitted value is kept as it came; getIsSSOEnabled turns it into a
     * Boolean.
     */
    private String isSSOEnabled;
    /**
     * Boxed, so an unset start stays null, unlike zrAvailableRows, which reads 0 when never set.
     */
    private Long fromDate;
    private long zrAvailableRows;

    public String getRootUserEmailID() {
        return rootUserEmailID;
    }

    public void setRootUserEmailID(String rootUserEmailID) {
        this.rootUserEmailID = rootUserEmailID;
    }

    public String getRootUserATKey() {
        return rootUserATKey;
    }

    public void setRootUserATKey(String rootUserATKey) {
        this.rootUserATKey = rootUserATKey;
    }

    public String getOrgID() {
        return orgID;
    }

    public void setOrgID(String orgID) {
        this.orgID = orgID;
    }

    public String getZrDatabaseName() {
        return zrDatabaseName;
    }

    public void setZrDatabaseName(String zrDatabaseName) {
        this.zrDatabaseName = zrDatabaseName;
    }

    /**
     * Under JavaBeans naming, getURL and setURL expose a property called URL, not url, which
     * matters to anything that binds fields by property name.
     */
    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getAccountsURL() {
        return accountsURL;
    }

    public void setAccountsURL(String accountsURL) {
        this.accountsURL = accountsURL;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getTemplateEmailId() {
        return templateEmailId;
    }

    public void setTemplateEmailId(String templateEmailId) {
        this.templateEmailId = templateEmailId;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public String getTrialStatus() {
        return trialStatus;
    }

    public void setTrialStatus(String trialStatus) {
        this.trialStatus = trialStatus;
    }

    public String getLicenseExpiryDate() {
        return licenseExpiryDate;
    }

    public void setLicenseExpiryDate(String licenseExpiryDate) {
        this.licenseExpiryDate = licenseExpiryDate;
    }

    public boolean isZROP() {
        return zrop;
    }

    public void setZROP(boolean zrop) {
        this.zrop = zrop;
    }

    public boolean isOauth() {
        return oauth;
    }

    public void setOauth(boolean oauth) {
        this.oauth = oauth;
    }

    public boolean isResetAtKey() {
        return resetAtKey;
    }

    public void setResetAtKey(boolean resetAtKey) {
        this.resetAtKey = resetAtKey;
    }

    /** Never null: the stored flag is compared with it. */
    public Boolean getIsSSOEnabled() {
        // Boolean.valueOf gives true only for the text true in any letter case: "TRUE" reads true,
        // while "yes", "1" and null all read false.
        return Boolean.valueOf(isSSOEnabled);
    }

    public void setIsSSOEnabled(String isSSOEnabled) {
        this.isSSOEnabled = isSSOEnabled;
    }

    public Long getFromDate() {
        return fromDate;
    }

    public void setFromDate(Long fromDate) {
        this.fromDate = fromDate;
    }

    public long getZRAvailableRows() {
        return zrAvailableRows;
    }

    public void setZRAvailableRows(long zrAvailableRows) {
        this.zrAvailableRows = zrAvailableRows;
    }
}
