// Stand-in for the maker's login framework: the credential that a sign-in fills in and keeps in the session.
package com.adventnet.authentication.internal;

import com.adventnet.authentication.Credential;

import java.util.ArrayList;
import java.util.List;

public class WritableCredential extends Credential {

    private final List<String> roles = new ArrayList<>();
    private String hostName;
    private String loginName;
    private String serviceName;
    private String domainName;
    private Object sessionId;

    public WritableCredential() {
        super(null);
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void addRole(String role) {
        roles.add(role);
    }

    public List<String> getRoles() {
        return roles;
    }

    /** The id of the account session (AaaAccSession) the sign-in opened; null when none was. */
    public void setSessionId(Object sessionId) {
        this.sessionId = sessionId;
    }

    public Object getSessionId() {
        return sessionId;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
}
