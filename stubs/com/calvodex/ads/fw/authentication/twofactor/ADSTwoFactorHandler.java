// Stand-in for the maker's sign-in framework: whether the second factor is switched on (LoginConfig TFA/TFA_ENABLED).
package com.calvodex.ads.fw.authentication.twofactor;

import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSTwoFactorHandler {

    public static boolean isTwoFactorAuthEnabled() {
        try {
            return Boolean.parseBoolean(AuthenticationUtil.getLoginConfigValue("TFA", "TFA_ENABLED"));
        } catch (Exception e) {
            Logger.getLogger(ADSTwoFactorHandler.class.getName()).log(Level.SEVERE, "Cannot read TFA_ENABLED", e);
            return false;
        }
    }
}
