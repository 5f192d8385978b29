// Stand-in for the maker's web security framework: the request as its filter hands it on, with a fresh CSP nonce.
package com.adventnet.iam.security;

import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Names of the request attributes that the filter sets. */
    public enum ZsecAttributes {
        urlrule
    }

    private final String cspNonce;

    public SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        cspNonce = Base64.getEncoder().encodeToString(nonce);
    }

    /** The rule the filter matched for this request, or null. */
    public ActionRule getURLActionRule() {
        return (ActionRule) getAttribute(ZsecAttributes.urlrule.name());
    }

    /** 24 Base64 characters (16 bytes, two padding signs), new for each request. */
    public String getCSPNonce() {
        return cspNonce;
    }
}
