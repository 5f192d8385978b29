package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;

import java.net.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The authorisation-code flow with an OAuth provider: the provider's sign-in URI, the code it sends
 * back to this server's OauthServlet, the tokens got for the code, and the stored OAuth clients
 * (table OauthCredential).
 */
public class OauthUtil {

    private static OauthUtil oauthUtil = null;

    protected OauthUtil() {
    }

    public static synchronized OauthUtil getInstance() {
        if (oauthUtil == null) {
            oauthUtil = new OauthUtil();
        }
        return oauthUtil;
    }

    /** The address the provider sends its answer to: OauthServlet on this server's address and port. */
    protected URI getRedirectURI() {
        return URI.create("http://" + PersistenceInitializer.getConfigurationValue("http.address") + ":" + PersistenceInitializer.getConfigurationValue("http.port") + "/servlet/OauthServlet");
    }

    /** The stored client: credentialid, clientid, clientsecret, authurl, tokenurl, scope (comma separated). */
    public JSONObject getOauthClientJson(Object credId) throws Exception {
        Row row = DataAccessUtil.getInstance().get("OauthCredential", credentialCriteria(credId)).getFirstRow("OauthCredential");
        JSONObject client = new JSONObject().put("credentialid", row.get("CREDENTIALID"));
        for (String column : new String[]{"CLIENTID", "CLIENTSECRET", "AUTHURL", "TOKENURL", "SCOPE"}) {
            client.put(column.toLowerCase(), row.get(column));
        }
        return client;
    }

    /** The provider's sign-in URI for the client, asking a code for this server, with the state and the extra parameters. */
    public URI getAuthUri(JSONObject client, Scope scope, OauthState state, Properties customProperties) throws Exception {
        AuthorizationRequest.Builder request = new AuthorizationRequest.Builder(ResponseType.CODE, new ClientID(client.getString("clientid")))
                .endpointURI(new URI(client.getString("authurl"))).redirectionURI(getRedirectURI()).scope(scope).state(new State(state.getValue()));
        for (String name : customProperties.stringPropertyNames()) {
            request.customParameter(name, customProperties.getProperty(name));
        }
        return request.build().toURI();
    }

    /** The code of the provider's answer; its error when it refused, "Unexpected state value" when the answer is not to the expected flow. */
    public AuthorizationCode parseCodeResponse(Map<String, String[]> params, OauthState expected) throws Exception {
        Map<String, List<String>> answer = new HashMap<>();
        params.forEach((name, values) -> answer.put(name, Arrays.asList(values)));
        AuthorizationResponse response = AuthorizationResponse.parse(getRedirectURI(), answer);
        if (!response.indicatesSuccess()) {
            throw new Exception(describe(response.toErrorResponse().getErrorObject()));
        }
        if (expected == null || response.getState() == null || !expected.getValue().equals(response.getState().getValue())) {
            throw new Exception("Unexpected state value");
        }
        return response.toSuccessResponse().getAuthorizationCode();
    }

    /**
     * Asks the client's token URL for the tokens of the code, through the proxy (none if null) and
     * trusting the certificates of the module's trust store when it has one; the client signs in
     * with HTTP basic authentication or with its secret in the form.
     */
    public OauthTokens obtainTokensFromCode(JSONObject client, AuthorizationCode code, Proxy proxy, boolean useBasicAuth, String trustStoreModule) throws Exception {
        ClientID clientID = new ClientID(client.getString("clientid"));
        Secret secret = new Secret(client.getString("clientsecret"));
        ClientAuthentication authentication = useBasicAuth ? new ClientSecretBasic(clientID, secret) : new ClientSecretPost(clientID, secret);
        HTTPRequest request = new TokenRequest(new URI(client.getString("tokenurl")), authentication, new AuthorizationCodeGrant(code, getRedirectURI())).toHTTPRequest();
        request.setProxy(proxy);
        if (trustStoreModule != null && PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(trustStoreModule)) {
            request.setSSLSocketFactory(PKIXPathUtil.getInstance().getSSLSocketFactory(trustStoreModule));
        }
        TokenResponse response = OIDCTokenResponseParser.parse(request.send());
        if (!response.indicatesSuccess()) {
            throw new Exception(describe(response.toErrorResponse().getErrorObject()));
        }
        AccessTokenResponse tokens = response.toSuccessResponse();
        JWT idToken = tokens instanceof OIDCTokenResponse ? ((OIDCTokenResponse) tokens).getOIDCTokens().getIDToken() : null;
        return new OauthTokens(tokens.getTokens().getAccessToken(), tokens.getTokens().getRefreshToken(), idToken);
    }

    /** Stores both tokens on the client's credential row; a grant without a refresh token can't be kept. */
    public void ensureAndStoreTokens(JSONObject client, OauthTokens tokens) throws Exception {
        if (tokens.getRefreshToken() == null) {
            throw new NullPointerException("Refresh Token Not Found");
        }
        UpdateQueryImpl update = new UpdateQueryImpl("OauthCredential");
        update.setCriteria(credentialCriteria(client.get("credentialid")));
        update.setUpdateColumn("ACCESSTOKEN", tokens.getAccessToken().getValue());
        update.setUpdateColumn("REFRESHTOKEN", tokens.getRefreshToken().getValue());
        DataAccessUtil.getInstance().update(update);
    }

    private static Criteria credentialCriteria(Object credId) {
        return new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), Long.valueOf(credId.toString()), QueryConstants.EQUAL);
    }

    private static String describe(ErrorObject error) {
        return error.getDescription() != null ? error.getDescription() : error.getCode();
    }
}
