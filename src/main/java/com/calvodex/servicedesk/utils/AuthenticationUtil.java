package com.calvodex.servicedesk.utils;

/**
 * How users sign in to the help desk.
 */
public class AuthenticationUtil {

    /** Users sign in with the help desk's own passwords. */
    public static boolean isLocalAuthEnabled() {
        return true;
    }

    /** No Active Directory is connected here. */
    public static boolean isAdAuthEnabled() {
        return false;
    }

    /** Nor an LDAP directory. */
    public static boolean isLdapAuthEnabled() {
        return false;
    }
}
