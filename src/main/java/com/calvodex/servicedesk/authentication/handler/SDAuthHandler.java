package com.calvodex.servicedesk.authentication.handler;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.authentication.util.RSAUtil;
import com.zoho.authentication.DefaultAuthHandler;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Customized Handler Class for SDP application.
 */
public class SDAuthHandler extends DefaultAuthHandler {
    Logger logger = Logger.getLogger(SDAuthHandler.class.getName());

    /**
     * Encrypts the passed password using public key.
     *
     * @param password Password in plain-text.
     * @return String Encrypted Password.
     */
    public String encryptPassword(String password) {
        // Any exception is logged and swallowed. The caller then receives the input string
        // unchanged.
        try {
            password = RSAUtil.encrypt(password);
        } catch (Exception e) {
            logger.severe("encryption failed with Message:" + e.getMessage());
        }
        return password;
    }

    /**
     * Decrypts the passed password using private key.
     *
     * @param password Encrypted password.
     * @return String Decrypted Password.
     */
    public String decryptPassword(String password) {
        // On failure the input is returned as received, so the caller gets the still-encrypted
        // value.
        try {
            password = RSAUtil.decrypt(password);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while decrypting the password", e);
        }
        return password;
    }

    /**
     * Decrypts the passed password using private key, if password encryption is enabled.
     *
     * @param password Encrypted password.
     * @param req HttpServletRequest.
     * @return String Decrypted Password.
     */
    public String decryptPassword(String password, HttpServletRequest req) {
        // After a successful TFA step, the ten-asterisk mask maps to a fixed four-asterisk value.
        // No config lookup or decryption happens on that path.
        if (Boolean.TRUE.equals(req.getSession().getAttribute("TFA_SUCCESS")) && "**********".equals(password)) {
            return "****";
        }

        // Decryption runs only when LoginUtil reports encryption enabled. If that check or
        // decryption throws, the value passes through unchanged.
        boolean isPasswordEncryptEnabled = false;
        try {
            isPasswordEncryptEnabled = new LoginUtil().isPasswordEncryptEnabled();
            if (isPasswordEncryptEnabled) {
                password = RSAUtil.decrypt(password);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while decrypting the password", ex);
        }
        return password;
    }

    /**
     * This is used for dynamic role based authentication.
     *
     * @param req HttpServletRequest
     * @return List<String> roles
     */

    public List<String> getDynamicRoles(HttpServletRequest req) {
        // Returns null, not an empty list, when no helpdesk is bound to the thread, the user id
        // cannot be resolved, or a lookup throws.
        List<String> roles = null;
        Credential credentials   = null;
        Long userId = null;
        credentials = (Credential)req.getSession().getAttribute("com.adventnet.authentication.Credential");
        try {
            if (credentials != null) {
                userId = credentials.getUserId();
            } else {
                // With no Credential in the session, the user is found through the SSO id and the
                // service mapped from the context path.
                String service = AuthDBUtil.getServiceNameForContext(req.getContextPath());
                String ssoID = (String)req.getSession().getAttribute("JSESSIONIDSSO");
                DataObject accDO = AuthDBUtil.getAccountDOForSSOID(ssoID, service);
                if (accDO.containsTable("AaaLogin")) {
                    userId = (Long) accDO.getFirstValue("AaaLogin", "USER_ID");
                }
            }
            Long helpDesk = MDHThreadLocal.getHelpdesk();
            if (helpDesk != null && userId != null) {
                roles = MDHUsers.getInstance().getRolesForUser(userId);
            }
        } catch (Exception e) {
             logger.log(Level.SEVERE, "Exception occurred while getting dynamic roles", e);
        }
        return roles;
    }
}
