// Stand-in for the reports server's client library: each call is an HTTP POST of its action and parameters to the reports server, whose JSON (or XML) reply it reads.
package com.adventnet.zoho.client.report;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ReportClient {

    private final String serverUrl;
    private final String authToken;
    private final String accountsUrl;
    private final String clientId;
    private final String clientSecret;
    private final String refreshToken;

    /** A client that signs its calls with an AT key. */
    public ReportClient(String serverUrl, String authToken) {
        this(serverUrl, authToken, null, null, null, null);
    }

    /** A client that signs its calls with an access token got from the accounts server by the refresh token. */
    public ReportClient(String serverUrl, String accountsUrl, String clientId, String clientSecret, String refreshToken) {
        this(serverUrl, null, accountsUrl, clientId, clientSecret, refreshToken);
    }

    private ReportClient(String serverUrl, String authToken, String accountsUrl, String clientId, String clientSecret, String refreshToken) {
        this.serverUrl = serverUrl;
        this.authToken = authToken;
        this.accountsUrl = accountsUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.refreshToken = refreshToken;
    }

    public String getURI(String email) {
        return serverUrl + "/api/" + encode(email);
    }

    public String getURI(String email, String database) {
        return getURI(email) + "/" + encode(database);
    }

    public String getURI(String email, String database, String table) {
        return getURI(email, database) + "/" + encode(table);
    }

    public boolean isValidate(String userUri) throws IOException, ServerException {
        return ((JSONObject) call(userUri, "ISVALIDATE", null, null)).getBoolean("isValid");
    }

    public long getDatabaseID(String userUri, String database) throws IOException, ServerException {
        return ((JSONObject) call(userUri, "DATABASEID", null, params("ZOHO_DATABASE_NAME", database))).getLong("dbid");
    }

    public String getDatabaseName(String userUri, long databaseId) throws IOException, ServerException {
        return ((JSONObject) call(userUri, "DATABASENAME", null, params("DBID", databaseId))).getString("dbname");
    }

    public boolean isDbExist(String userUri, String database, Map config) throws IOException, ServerException {
        return ((JSONObject) call(userUri, "ISDBEXIST", config, params("ZOHO_DB_NAME", database))).getBoolean("isdbexist");
    }

    public Object getCopyDBKey(String databaseUri, Map config) throws IOException, ServerException {
        return ((JSONObject) call(databaseUri, "GETCOPYDBKEY", config, null)).get("copydbkey");
    }

    /** The id of the new workspace. */
    public Object copyDatabase(String databaseUri, Map config) throws IOException, ServerException {
        return ((JSONObject) call(databaseUri, "COPYDATABASE", config, null)).get("dbid");
    }

    public void deleteDatabase(String userUri, String database, Map config) throws IOException, ServerException {
        call(userUri, "DELETEDATABASE", config, params("ZOHO_DATABASE_NAME", database));
    }

    public ShareInfo getShareInfo(String databaseUri, Map config) throws IOException, ServerException {
        return new ShareInfo((JSONObject) call(databaseUri, "GETSHAREINFO", config, null));
    }

    /** Each user as an array whose first element is the email. */
    public ArrayList getUsers(String databaseUri, Map config) throws IOException, ServerException {
        ArrayList users = new ArrayList();
        JSONArray result = (JSONArray) call(databaseUri, "GETUSERS", config, null);
        for (int i = 0; i < result.length(); i++) {
            users.add(new Object[]{result.getString(i)});
        }
        return users;
    }

    public PlanInfo getPlanInfo(String userUri, Map config) throws IOException, ServerException {
        return new PlanInfo((JSONObject) call(userUri, "GETUSERPLANDETAILS", config, null));
    }

    public Document getDatabaseMetaData(String databaseUri, String metadata, Map config) throws IOException, ServerException {
        Map<String, Object> params = params("ZOHO_METADATA", metadata);
        params.put("ZOHO_OUTPUT_FORMAT", "XML");
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(send(databaseUri, "DATABASEMETADATA", config, params).getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unreadable metadata", e);
        }
    }

    public void updateData(String tableUri, Map values, String criteria, Map config) throws IOException, ServerException {
        Map<String, Object> params = new LinkedHashMap<>(values);
        params.put("ZOHO_CRITERIA", criteria);
        call(tableUri, "UPDATE", config, params);
    }

    /** A null criteria deletes every row. */
    public void deleteData(String tableUri, String criteria, Map config) throws IOException, ServerException {
        call(tableUri, "DELETE", config, criteria == null ? null : params("ZOHO_CRITERIA", criteria));
    }

    /** Sends the CSV's rows in batches of linesPerBatch, each with the header; batches after a truncating first one append. */
    public Object importDataInBatches(String tableUri, String importType, File csv, Map config, int linesPerBatch, long sleepMs)
            throws IOException, ServerException, InterruptedException {
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        Object result = null;
        int start = 1;
        do {
            int end = Math.min(lines.size(), start + Math.max(linesPerBatch, 1));
            StringBuilder data = new StringBuilder(lines.isEmpty() ? "" : lines.get(0)).append('\n');
            lines.subList(Math.min(start, end), end).forEach(line -> data.append(line).append('\n'));
            Map<String, Object> params = params("ZOHO_IMPORT_TYPE", start == 1 || !"TRUNCATEADD".equals(importType) ? importType : "APPEND");
            params.put("ZOHO_IMPORT_DATA", data.toString());
            result = call(tableUri, "IMPORT", config, params);
            start = end;
            if (start < lines.size() && sleepMs > 0) {
                Thread.sleep(sleepMs);
            }
        } while (start < lines.size());
        return result;
    }

    private Object call(String uri, String action, Map config, Map<String, Object> params) throws IOException, ServerException {
        return new JSONObject(send(uri, action, config, params)).getJSONObject("response").opt("result");
    }

    private String send(String uri, String action, Map config, Map<String, Object> params) throws IOException, ServerException {
        Map<String, Object> form = params("ZOHO_ACTION", action);
        form.put("ZOHO_OUTPUT_FORMAT", "JSON");
        form.put("ZOHO_ERROR_FORMAT", "JSON");
        form.put("ZOHO_API_VERSION", "1.0");
        if (config != null) {
            form.putAll(config);
        }
        if (params != null) {
            form.putAll(params);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        if (authToken != null) {
            form.put("authtoken", authToken);
        } else {
            connection.setRequestProperty("Authorization", "Zoho-oauthtoken " + accessToken());
        }
        String body = post(connection, form);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            JSONObject error = new JSONObject(body).getJSONObject("response").getJSONObject("error");
            throw new ServerException(error.getInt("code"), error.getString("message"));
        }
        return body;
    }

    private String accessToken() throws IOException, ServerException {
        Map<String, Object> form = params("grant_type", "refresh_token");
        form.put("client_id", clientId);
        form.put("client_secret", clientSecret);
        form.put("refresh_token", refreshToken);
        HttpURLConnection connection = (HttpURLConnection) new URL(accountsUrl + "/oauth/v2/token").openConnection();
        JSONObject reply = new JSONObject(post(connection, form));
        if (!reply.has("access_token")) {
            throw new ServerException(7103, reply.optString("error", "no access token"));
        }
        return reply.getString("access_token");
    }

    private static String post(HttpURLConnection connection, Map<String, Object> form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> entry : form.entrySet()) {
            if (entry.getValue() != null) {
                body.append(body.length() == 0 ? "" : "&").append(encode(String.valueOf(entry.getKey()))).append('=').append(encode(String.valueOf(entry.getValue())));
            }
        }
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (InputStream reply = in) {
            return reply == null ? "" : new String(reply.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, Object> params(String name, Object value) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put(name, value);
        return params;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
