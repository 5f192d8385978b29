// Stand-in for the maker's SAML single sign-on framework: no SAML identity provider is set up here.
package com.adventnet.authentication.saml.util;

public class SamlUtil {

    public static boolean isSamlEnabled() {
        return false;
    }
}
