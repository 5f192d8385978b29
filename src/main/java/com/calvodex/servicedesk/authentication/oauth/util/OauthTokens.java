package com.calvodex.servicedesk.authentication.oauth.util;

import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

/**
 * The tokens an OAuth provider granted: the access token, the refresh token (none unless offline
 * access was granted) and the OpenID Connect id token (none unless the provider sent one).
 */
public class OauthTokens {

    private final AccessToken accessToken;
    private final RefreshToken refreshToken;
    private final JWT idToken;

    public OauthTokens(AccessToken accessToken, RefreshToken refreshToken, JWT idToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.idToken = idToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public RefreshToken getRefreshToken() {
        return refreshToken;
    }

    public JWT getIdToken() {
        return idToken;
    }
}
