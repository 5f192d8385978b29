/*
 * Obtains an OAuth access token by posting a refresh-token grant to the accounts server and
 * reading the JSON reply. One shared instance is created eagerly and handed out by getInstance,
 * and it keeps no state between calls.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * OAuth calls of the Analytics Plus quick setup.
 */
public class AplusQSUtil {

    private static final AplusQSUtil INSTANCE = new AplusQSUtil();

    public static AplusQSUtil getInstance() {
        return INSTANCE;
    }

    /** An access token for the scopes, by the refresh-token grant at the accounts server. */
    public String getZohoAccessToken(String accountsUrl, String clientId, String clientSecret, String refreshToken, String scopes) throws Exception {
        // Each value is URL-encoded, so characters such as & or = in a secret cannot split the
        // form body. String.valueOf sends a null refresh token as the text null instead of
        // throwing.
        String body = "grant_type=refresh_token&client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8)
                + "&client_secret=" + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8)
                + "&refresh_token=" + URLEncoder.encode(String.valueOf(refreshToken), StandardCharsets.UTF_8)
                + "&scope=" + URLEncoder.encode(scopes, StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(accountsUrl + "/oauth/v2/token").openConnection();
        connection.setRequestMethod("POST");
        // This must come before getOutputStream, which will not open an output stream otherwise.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Statuses of 400 and above are read from the error stream, so the server's JSON error
        // reaches the check below instead of getInputStream throwing.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!reply.has("access_token")) {
                throw new IllegalStateException("No access token: " + reply.optString("error"));
            }
            return reply.getString("access_token");
        }
    }
}
