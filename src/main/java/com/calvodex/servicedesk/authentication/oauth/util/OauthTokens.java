package com.calvodex.servicedesk.authentication.oauth.util;

import com.nimbusds.oauth2.sdk.token.RefreshToken;

/**
 * The tokens an OAuth provider granted.
 */
public class OauthTokens {

    private final RefreshToken refreshToken;

    public OauthTokens(RefreshToken refreshToken) {
        this.refreshToken = refreshToken;
    }

    public RefreshToken getRefreshToken() {
        return refreshToken;
    }
}
