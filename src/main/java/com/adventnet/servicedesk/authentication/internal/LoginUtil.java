/*
 * Supports the sign-in flow in three separate steps: reading the password-encryption setting,
 * recording a successful sign-in in the HTTP session, and logging a failed one. commit and abort
 * share no state.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * Login settings.
 */
public class LoginUtil {

    private static final Logger LOGGER = Logger.getLogger(LoginUtil.class.getName());

    /** Whether the login page sends the password RSA-encrypted: GlobalConfig LOGIN / PASSWORD_ENCRYPTION. */
    public boolean isPasswordEncryptEnabled() throws DataAccessException {
        // parseBoolean gives false when the setting is absent (null) or holds anything but "true"
        // in any case.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("PASSWORD_ENCRYPTION", "LOGIN"));
    }

    /** Keeps the signed-in login's name and domain ("" for a local login) in the session. */
    public void commit(DataObject accountDO, HttpServletRequest request, Subject subject) throws LoginException {
        try {
            // The account DataObject must already hold an AaaLogin row; the first one is used.
            Row login = accountDO.getFirstRow("AaaLogin");
            request.getSession().setAttribute("loginName", login.getString("NAME"));
            request.getSession().setAttribute("domainName", login.getString("DOMAINNAME") == null ? "" : login.getString("DOMAINNAME"));
        } catch (DataAccessException e) {
            // The DataAccessException is rethrown as a LoginException with its message, since
            // commit may only throw LoginException.
            throw new LoginException(e.getMessage());
        }
    }

    /** Logs the failed sign-in attempt. */
    public void abort(HttpServletRequest request, DataObject accountDO, String loginName, String serviceName) {
        // The request may be null, and the remote address is then logged as null.
        LOGGER.log(Level.INFO, "Failed sign-in of [{0}] to service [{1}] from [{2}]", new Object[]{loginName, serviceName, request == null ? null : request.getRemoteAddr()});
    }
}
