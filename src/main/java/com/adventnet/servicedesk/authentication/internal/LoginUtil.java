package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Login settings.
 */
public class LoginUtil {

    /** Whether the login page sends the password RSA-encrypted: GlobalConfig LOGIN / PASSWORD_ENCRYPTION. */
    public boolean isPasswordEncryptEnabled() throws DataAccessException {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("PASSWORD_ENCRYPTION", "LOGIN"));
    }
}
