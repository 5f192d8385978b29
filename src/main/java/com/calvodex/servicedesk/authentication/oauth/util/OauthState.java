package com.calvodex.servicedesk.authentication.oauth.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The state of an OAuth authorisation: a random part, so that the provider's answer can be matched
 * to the flow this session started, and the flow's params, which come back with the answer. Kept
 * in the session, so it is Serializable.
 */
public class OauthState implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String value;
    private final HashMap<String, String> params;

    public OauthState(HashMap<String, String> params) {
        byte[] random = new byte[16];
        RANDOM.nextBytes(random);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        this.value = encoder.encodeToString(random) + "." + encoder.encodeToString(new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8));
        this.params = params;
    }

    private OauthState(String value, HashMap<String, String> params) {
        this.value = value;
        this.params = params;
    }

    /** The state of the value that came back from the provider; no params when they can't be read from it. */
    public static OauthState parse(String value) {
        HashMap<String, String> params = new HashMap<>();
        try {
            JSONObject json = new JSONObject(new String(Base64.getUrlDecoder().decode(value.substring(value.indexOf('.') + 1)), StandardCharsets.UTF_8));
            for (String key : json.keySet()) {
                params.put(key, json.getString(key));
            }
        } catch (RuntimeException e) {
            params.clear();
        }
        return new OauthState(value, params);
    }

    public String getValue() {
        return value;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
