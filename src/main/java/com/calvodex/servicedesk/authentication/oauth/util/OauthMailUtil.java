package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.MailException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.ResponseMode;

import java.net.URI;
import java.util.Properties;

import org.json.JSONObject;

/**
 * OAuth for the mail servers (table MailServerSettings): each signs in with its own credential.
 */
public class OauthMailUtil extends OauthUtil {

    /** The error code of a grant for another mailbox than the configured one. */
    public static final int MAILBOX_MISMATCH = 418;

    private static OauthMailUtil oauthMailUtil = null;

    public static synchronized OauthMailUtil getInstance() {
        if (oauthMailUtil == null) {
            oauthMailUtil = new OauthMailUtil();
        }
        return oauthMailUtil;
    }

    /** The credential of the incoming or outgoing mail server of the type. */
    public Object getOauthCredId(boolean isIncoming, String mailType) throws Exception {
        return MailUtilities.getInstance().getMailServerSettings(isIncoming, mailType).get("CREDENTIALID");
    }

    /** The sign-in URI for the credential of the state; the provider posts its answer back (form_post). */
    public URI getAuthUri(OauthState state, Properties customProperties) throws Exception {
        JSONObject client = getOauthClientJson(state.getParams().get("credId"));
        customProperties.setProperty("response_mode", ResponseMode.FORM_POST.getValue());
        return getAuthUri(client, new Scope(client.getString("scope").split(",")), state, customProperties);
    }

    /** The id token's email must be the mail server's mailbox; else MailException 418 "email;;mailbox". */
    public void validateAccessTokenForConfiguredMailbox(boolean isIncoming, String mailType, JSONObject client, OauthTokens tokens) throws Exception {
        Row server = MailUtilities.getInstance().getMailServerSettings(isIncoming, mailType);
        String email = tokens.getIdToken() == null ? null : tokens.getIdToken().getJWTClaimsSet().getStringClaim("email");
        String mailbox = server.getString("EMAILID");
        if (email == null || !email.equalsIgnoreCase(mailbox)) {
            throw new MailException(MAILBOX_MISMATCH, email + ";;" + mailbox);
        }
    }
}
