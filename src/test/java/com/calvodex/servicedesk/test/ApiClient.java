package com.calvodex.servicedesk.test;

import com.adventnet.db.api.RelationalAPI;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

/**
 * Calls the running server's API, and reads or writes the database directly for a test's setup
 * and checks.
 */
public final class ApiClient {

    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private ApiClient() {
    }

    /** Calls the path of the running server with the key in header authtoken (none if null). */
    public static HttpResponse<String> call(String method, String path, String key, String inputData) throws Exception {
        String query = inputData == null ? "" : (path.contains("?") ? "&" : "?") + "input_data=" + URLEncoder.encode(inputData, StandardCharsets.UTF_8);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestServer.start() + path + query)).method(method, HttpRequest.BodyPublishers.noBody());
        if (key != null) {
            request.header("authtoken", key);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The first column of the first row, or null. */
    public static Object query(String sql, Object... params) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(connection, sql, params); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    public static int update(String sql, Object... params) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(connection, sql, params)) {
            return ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws Exception {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /** Waits until another connection's query waits on a lock that the holder keeps, or the work is done. */
    public static void awaitBlockedBy(Connection holder, BooleanSupplier done) throws Exception {
        Object pid;
        try (Statement statement = holder.createStatement(); ResultSet rs = statement.executeQuery("SELECT pg_backend_pid()")) {
            rs.next();
            pid = rs.getObject(1);
        }
        while (!done.getAsBoolean() && query("SELECT count(*) FROM pg_stat_activity WHERE ? = ANY(pg_blocking_pids(pid))", pid).equals(0L)) {
            Thread.sleep(50);
        }
    }

    /** The API key that the schema gave the administrator. */
    public static String adminKey() throws Exception {
        return (String) query("SELECT TECHNICIANKEY FROM TechnicianKey WHERE USERID = 2");
    }
}
