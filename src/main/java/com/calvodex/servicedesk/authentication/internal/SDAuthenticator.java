package com.calvodex.servicedesk.authentication.internal;

import com.adventnet.authentication.RolePrincipal;
import com.adventnet.authentication.callback.SessionIdCallback;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Customized Authenticator Implementation class for SDP application.
 */
public class SDAuthenticator extends ADSAuthenticator {
    private static Logger logger = Logger.getLogger(SDAuthenticator.class.getName());

    /**
     * This method definition is overridden for adding service desk roles to the principal list.
     */
    @Override
    public boolean commit() throws LoginException {
            // Without a principal nothing is added to the subject and commit reports false instead
            // of throwing.
            if (principal == null) {
                logger.log(Level.SEVERE, "principal obj is null, commit failed");
                return false;
            }
            if (!subject.getPrincipals().contains(principal)) {
                subject.getPrincipals().add(principal);
            }
            new LoginUtil().commit(accountDO, request, subject);
            List roleList = getRoles();

            /* Credential for storing role information. */
            WritableCredential wcr = constructWritableCredential();
            wcr.setHostName(hostName);

            String roleName = null;
            int noOfRoles = roleList.size();
            // Each role is added both as a RolePrincipal on the subject and to the credential, so
            // the two carry the same list.
            for (int i = 0; i < noOfRoles; i++) {
                roleName = (String) roleList.get(i);
                subject.getPrincipals().add(new RolePrincipal(roleName));
                wcr.addRole(roleName);
            }
            Object sessionId = null;
            // Mobile app requests get no account session, so their credential keeps a null session
            // id.
            if (!AuthenticationUtil.isRequestFromMobileApp(request)) {
                sessionId = createAccSession();
                wcr.setSessionId(sessionId);
            }
            subject.getPublicCredentials().add(wcr);

            logger.log(Level.FINE, "[{0}] successfully logged in from the host [{1}]", new Object[]{principal.getName(), hostName});

            // A failure to drop the approvals cache is only logged and does not fail the login.
            try {
                Long userId = wcr.getUserId();
                MultiLevelApprovalUtil.getInstance().dropPendingApprovalsCountCacheForUser(userId);
            } catch (Exception exp) {
                logger.log(Level.WARNING, "Exception while dropping pending approvals cache", exp);
            }
            // abort() checks this flag to decide whether a session opened here must be closed
            // through logout().
            committed = true;
            return true;
    }

    @Override
    public boolean logout() throws LoginException {
        logger.log(Level.FINE, "logout invoked");
        // The session id can only be obtained through the callback handler, so logout cannot
        // proceed without one.
        if (callbackHandler == null) {
            throw new LoginException("No callbackHandler specified");
        }
        Callback callbacks[] = new Callback[1];
        callbacks[0] = new SessionIdCallback();

        Long sessionId = null;
        try {
            callbackHandler.handle(callbacks);
            sessionId = ((SessionIdCallback)callbacks[0]).getSessionId();
            logger.log(Level.FINE, "sessionId obtained via callback is : {0}", sessionId);
        } catch (Exception e) {
            // The cause is logged at FINE and not attached to the thrown LoginException. On this
            // path the session is not closed.
            logger.log(Level.FINE, "Error occured while handling callbacks: ", e);
            throw new LoginException("Error occured while handling callbacks");
        }
        closeAccSession(sessionId);
        return true;
    }

    @Override
    public boolean abort() throws LoginException {
        logger.log(Level.FINE, "abort invoked");
        // Any failure in this block is printed and ignored, so the cleanup below always runs.
        try{
                // If the TFA is already completed, the enrollment will be migrated & pending approvals has to be dropped.
                TreeMap<Long, JSONObject> factorMap = (TreeMap<Long,JSONObject>)session.getAttribute("MULTI_FACTOR_AUTH");
                JSONObject factor = factorMap.get(1L);
                boolean isTFACompleted = factor.getBoolean("IS_AUTHENTICATED");
                if( isTFACompleted ) {
                    MFAMigrationHandler.migrateTFAtoMFAEnrollment(loginName, domainName);
                    Long userId = AuthUtil.getUserId(loginName, domainName);
                    MultiLevelApprovalUtil.getInstance().dropPendingApprovalsCountCacheForUser(userId);
                }
        }catch(Exception e) {
            e.printStackTrace();
        }

        new LoginUtil().abort(request, accountDO, loginName, serviceName);
        // A session is closed only if commit had completed.
        if (committed) {
            logout();
        }
        // A failed attempt still leaves a credential on the subject. It holds host, login, service
        // and domain, but no roles or session id.
        WritableCredential wcr = new WritableCredential();
        wcr.setHostName(hostName);
        wcr.setLoginName(loginName);
        wcr.setServiceName(serviceName);
        wcr.setDomainName(domainName);
        subject.getPublicCredentials().add(wcr);
        logger.log(Level.FINE, "Login failed for [{0}] from the host [{1}]", new Object[]{loginName, hostName});
        // With the principal cleared, a later commit returns false.
        principal = null;
        return true;
    }

    /**
     * This method is used to validate the length of loginName.
     */
    public void isValidLoginNameLength() throws LoginException {
        // Names over 100 characters are rejected; exactly 100 passes. The localized message, when the
        // bundle loads, is set as a request attribute before the exception is thrown.
        if(loginName.length() > 100) {
            SDResourceBundle bnd = null;
            try {
                bnd = new SDResourceBundle(request);
            } catch(Exception e) {
                logger.log(Level.INFO, "Exception while getting the SDResourceBundle");
                e.printStackTrace();
            }
            if (bnd != null) {
                request.setAttribute("login_name_max_length_exceed", bnd.getString("loginpage.loginname.maxlength.error"));
            }
            throw new LoginException("Given user name exceeds maximum length");
        }
    }

    /**
     * Marks the session to skip two factor authentication when it is disabled, on a demo build,
     * or when it is not required for the user.
     * @param request
     * @param result
     */
    public void skipTFA(HttpServletRequest request, boolean result) throws LoginException{
        // The skip flag is only ever set to true here; the login module drops it when another user
        // signs in. When result is false the session is left untouched.
        if (result && !ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
            request.getSession().setAttribute("SKIP_TWO_FACTOR_AUTHENTICATION", true);
        } else if (result && (SDDataManager.getInstance().isDemoBuild() || (ADSTwoFactorHandler.isTwoFactorAuthEnabled() && !AuthenticationUtil.isTFARequiredForUser(loginName, domainName)))) {
            request.getSession().setAttribute("SKIP_TWO_FACTOR_AUTHENTICATION", true);
        }
    }
}
