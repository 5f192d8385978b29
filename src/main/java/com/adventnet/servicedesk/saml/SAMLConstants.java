package com.adventnet.servicedesk.saml;

/**
 * Files of the SAML single sign-on, relative to the server home.
 */
public class SAMLConstants {
    public static final String PUBLIC_KEY_FILE = "conf/saml/publickey.pem";
    public static final String PRIVATE_KEY_FILE = "conf/saml/privatekey.pem";
}
