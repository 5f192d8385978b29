package com.calvodex.servicedesk.authentication.oauth.util;

import com.nimbusds.oauth2.sdk.AuthorizationCode;

import org.json.JSONObject;

/**
 * OAuth for the migration of this installation's data to the cloud (credential of MODULE opodmigration).
 */
public class OauthOpOdMigUtil extends OauthUtil {

    private static OauthOpOdMigUtil oauthOpOdMigUtil = null;

    public static synchronized OauthOpOdMigUtil getInstance() {
        if (oauthOpOdMigUtil == null) {
            oauthOpOdMigUtil = new OauthOpOdMigUtil();
        }
        return oauthOpOdMigUtil;
    }

    /** The tokens of the code, without a proxy, trusting the certificates of trust store opodmigration. */
    public OauthTokens obtainTokensFromCode(JSONObject client, AuthorizationCode code) throws Exception {
        return obtainTokensFromCode(client, code, null, false, "opodmigration");
    }
}
