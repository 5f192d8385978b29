// Stand-in for the reports server: a plain HTTP server on 127.0.0.1 with its accounts from a settings file and the keys it issues in memory.
package com.zoho.reports.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Each path has its handler (registered in {@link #start()}); the handlers read and change the
 * state held here. Settings: {@code port}, {@code version}, {@code sdp.license} (the add-on
 * licence flag) and the accounts {@code account.<n>.email}, {@code .password}, {@code .workspaces}
 * (comma-separated).
 */
public class ReportsServer {

    /** An account of the server and the workspaces it owns. */
    public static class Account {
        public final String email;
        public final String password;
        public final Set<String> workspaces = ConcurrentHashMap.newKeySet();

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    public final Properties settings;
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Live AT keys and the email of the account each was made for. */
    public final Map<String, String> keys = new ConcurrentHashMap<>();
    /** Copy keys handed out, each with the email and workspace it copies. */
    public final Map<String, String[]> copyKeys = new ConcurrentHashMap<>();
    private HttpServer server;

    public ReportsServer(Properties settings) {
        this.settings = settings;
        for (int n = 1; settings.getProperty("account." + n + ".email") != null; n++) {
            Account account = new Account(settings.getProperty("account." + n + ".email"), settings.getProperty("account." + n + ".password"));
            for (String workspace : settings.getProperty("account." + n + ".workspaces", "").split(",")) {
                if (!workspace.isBlank()) {
                    account.workspaces.add(workspace.trim());
                }
            }
            accounts.put(account.email.toLowerCase(), account);
        }
    }

    public static Properties load(String file) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        }
        return settings;
    }

    /** Starts the server with the settings file given (default ../conf/reportsserver.properties, from server/bin). */
    public static void main(String[] args) throws IOException {
        ReportsServer server = new ReportsServer(load(args.length > 0 ? args[0] : "../conf/reportsserver.properties")).start();
        System.out.println("Reports server stand-in at " + server.getURL() + ", accounts at " + server.getAccountsURL());
    }

    public ReportsServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("port"))), 0);
        server.createContext("/ZROPUtility", new ZROPUtilityHandler(this));
        server.createContext("/iam/apiauthtoken/nb/create", new AuthTokenCreateHandler(this));
        server.createContext("/iam/apiauthtoken/delete", new AuthTokenDeleteHandler(this));
        server.createContext("/api/", new ApiHandler(this));
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getAccountsURL() {
        return getURL() + "/iam";
    }

    /** The account of the email whose password this is, or null. */
    Account signIn(String email, String password) {
        Account account = email == null ? null : accounts.get(email.toLowerCase());
        return account != null && account.password.equals(password) ? account : null;
    }

    /** The account that the live key was made for, or null. */
    Account accountOfKey(String key) {
        String email = key == null ? null : keys.get(key);
        return email == null ? null : accounts.get(email);
    }

    /**
     * The account of the email that the OAuth provider which issued the access token (header
     * "Zoho-oauthtoken <token>", a JWT naming its issuer) gives for it at its /userinfo, or null.
     */
    Account accountOfOauthToken(String authorization) {
        if (authorization == null || !authorization.startsWith("Zoho-oauthtoken ")) {
            return null;
        }
        String token = authorization.substring("Zoho-oauthtoken ".length());
        try {
            String issuer = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8)).getString("iss");
            HttpURLConnection connection = (HttpURLConnection) new URL(issuer + "/userinfo").openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return accounts.get(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("email").toLowerCase());
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    String newKey() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format("%02x", b));
        }
        return key.toString();
    }

    /** The parameters of the query and, for a POST, of the form in the body; the request is logged on the console. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equals(exchange.getRequestMethod())) {
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** Replies with the values as properties text. */
    static void reply(HttpExchange exchange, String... namesAndValues) throws IOException {
        Properties properties = new Properties();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            properties.setProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        StringWriter text = new StringWriter();
        properties.store(text, null);
        reply(exchange, 200, "text/plain", text.toString());
    }

    static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
