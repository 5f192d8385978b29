// Stand-in for the reports server: /api/<email>[/<workspace>[/<table>]], the reports API, its ZOHO_ACTION answered in JSON or XML from the accounts and the workspaces' tables.
package com.zoho.reports.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

class ApiHandler implements HttpHandler {

    /** Error codes of this server. */
    static final int INVALID_KEY = 7301;
    static final int NO_SUCH_WORKSPACE = 7103;
    static final int UNKNOWN_ACTION = 7001;
    static final int ROW_LIMIT = 6001;
    static final int WORKSPACE_EXISTS = 7111;
    static final int NO_SUCH_TABLE = 7138;
    static final int BAD_IMPORT = 8504;

    /** The workspaces' contents, by "<email>/<workspace>", and the last workspace id given. */
    private final Map<String, Workspace> data = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1000);

    private final ReportsServer server;

    ApiHandler(ReportsServer server) {
        this.server = server;
    }

    /** A refused call. */
    static class ApiException extends Exception {
        final int code;

        ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = ReportsServer.params(exchange);
        String[] path = exchange.getRequestURI().getRawPath().substring("/api/".length()).split("/");
        for (int i = 0; i < path.length; i++) {
            path[i] = ReportsServer.decode(path[i]);
        }
        String action = params.getOrDefault("ZOHO_ACTION", "");
        JSONObject response = new JSONObject().put("uri", exchange.getRequestURI().getPath()).put("action", action);
        boolean xml;
        try {
            response.put("result", answer(action, path, params, exchange.getRequestHeaders().getFirst("Authorization")));
            xml = "XML".equalsIgnoreCase(params.get("ZOHO_OUTPUT_FORMAT"));
        } catch (ApiException e) {
            response.put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
            xml = "XML".equalsIgnoreCase(params.get("ZOHO_ERROR_FORMAT"));
        }
        int status = response.has("error") ? 400 : 200;
        if (xml) {
            ReportsServer.reply(exchange, status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + XML.toString(response, "response"));
        } else {
            ReportsServer.reply(exchange, status, "application/json", new JSONObject().put("response", response).toString());
        }
    }

    /** The result of the action on the email (path[0]) and workspace (path[1]) of the path. */
    private Object answer(String action, String[] path, Map<String, String> params, String authorization) throws ApiException {
        ReportsServer.Account account = params.containsKey("authtoken") ? server.accountOfKey(params.get("authtoken")) : server.accountOfOauthToken(authorization);
        boolean own = account != null && account.email.equalsIgnoreCase(path[0]);
        switch (action) {
            case "ISVALIDATE":
                return new JSONObject().put("isValid", own);
            case "GETCOPYDBKEY":
                String workspace = workspace(own, account, path);
                String copyKey = server.newKey();
                server.copyKeys.put(copyKey, new String[]{account.email, workspace});
                return new JSONObject().put("copydbkey", copyKey);
            default:
                return workspaceAnswer(action, account, own, path, params);
        }
    }

    /** The result of an action on the workspaces of the key's account and their tables. */
    private Object workspaceAnswer(String action, ReportsServer.Account account, boolean own, String[] path, Map<String, String> params) throws ApiException {
        switch (action) {
            case "ISDBEXIST":
                return new JSONObject().put("isdbexist", account(own, account, path).workspaces.contains(params.get("ZOHO_DB_NAME")));
            case "DELETEDATABASE":
                account(own, account, path).workspaces.remove(params.get("ZOHO_DATABASE_NAME"));
                data.remove(account.email + "/" + params.get("ZOHO_DATABASE_NAME"));
                return new JSONObject();
            case "COPYDATABASE":
                String copyName = params.get("ZOHO_DATABASE_NAME");
                if (account(own, account, path).workspaces.contains(copyName)) {
                    throw new ApiException(WORKSPACE_EXISTS, "Workspace " + copyName + " exists in " + path[0]);
                }
                Workspace copy = new Workspace(nextId.incrementAndGet(), copyName);
                if (path.length > 1 && account.workspaces.contains(path[1])) {
                    data(account, path[1]).tables.forEach((table, rows) -> copy.tables.put(table, new ArrayList<>(rows)));
                }
                data.put(account.email + "/" + copyName, copy);
                account.workspaces.add(copyName);
                return new JSONObject().put("dbid", copy.id);
            case "DATABASENAME":
                for (String name : account(own, account, path).workspaces) {
                    if (String.valueOf(data(account, name).id).equals(params.get("DBID"))) {
                        return new JSONObject().put("dbname", name);
                    }
                }
                throw new ApiException(NO_SUCH_WORKSPACE, "No workspace of id " + params.get("DBID") + " in " + path[0]);
            case "GETUSERPLANDETAILS":
                return new JSONObject().put("plan", "Standard").put("rowsUsed", rowsUsed(account(own, account, path))).put("rowsAllowed", rowsAllowed(account));
            case "IMPORT":
                Workspace workspace = data(account, workspace(own, account, path));
                String table = table(path);
                synchronized (workspace) {
                    try {
                        List<Map<String, String>> rows = workspace.imported(table, params.get("ZOHO_IMPORT_TYPE"), params.getOrDefault("ZOHO_IMPORT_DATA", ""), params.get("ZOHO_MATCHING_COLUMNS"));
                        long total = rowsUsed(account) - workspace.tables.getOrDefault(table, List.of()).size() + rows.size();
                        if (total > rowsAllowed(account)) {
                            throw new ApiException(ROW_LIMIT, "The rows of " + account.email + " would exceed the " + rowsAllowed(account) + " allowed");
                        }
                        workspace.tables.put(table, rows);
                        return new JSONObject().put("importSummary", new JSONObject().put("totalRowCount", rows.size()));
                    } catch (IOException e) {
                        throw new ApiException(BAD_IMPORT, "Unreadable CSV: " + e.getMessage());
                    }
                }
            case "UPDATE":
                List<Map<String, String>> updated = data(account, workspace(own, account, path)).matching(table(path), params.get("ZOHO_CRITERIA"));
                params.forEach((name, value) -> {
                    if (!name.startsWith("ZOHO_") && !name.equals("authtoken")) {
                        updated.forEach(row -> row.put(name, value));
                    }
                });
                return new JSONObject().put("updatedRows", updated.size());
            case "DELETE":
                Workspace from = data(account, workspace(own, account, path));
                List<Map<String, String>> deleted = from.matching(table(path), params.get("ZOHO_CRITERIA"));
                from.tables.getOrDefault(table(path), new ArrayList<>()).removeAll(deleted);
                return new JSONObject().put("deletedrows", deleted.size());
            case "EXPORT":
                return new JSONArray(data(account, workspace(own, account, path)).matching(table(path), params.get("ZOHO_CRITERIA")));
            default:
                throw new ApiException(UNKNOWN_ACTION, "Unknown ZOHO_ACTION " + action);
        }
    }

    /** The key's account, when the path is its own. */
    private static ReportsServer.Account account(boolean own, ReportsServer.Account account, String[] path) throws ApiException {
        if (!own) {
            throw new ApiException(INVALID_KEY, "The authtoken is not a live key of " + path[0]);
        }
        return account;
    }

    private static String table(String[] path) throws ApiException {
        if (path.length < 3) {
            throw new ApiException(NO_SUCH_TABLE, "No table in the path");
        }
        return path[2];
    }

    /** The contents of the account's workspace, empty until something is imported. */
    private Workspace data(ReportsServer.Account account, String name) {
        return data.computeIfAbsent(account.email + "/" + name, key -> new Workspace(nextId.incrementAndGet(), name));
    }

    private long rowsUsed(ReportsServer.Account account) {
        return account.workspaces.stream().mapToLong(name -> data(account, name).rowCount()).sum();
    }

    /** Setting account.<n>.rows of the account (100000 when not set). */
    private long rowsAllowed(ReportsServer.Account account) {
        for (int n = 1; server.settings.getProperty("account." + n + ".email") != null; n++) {
            if (server.settings.getProperty("account." + n + ".email").equalsIgnoreCase(account.email)) {
                return Long.parseLong(server.settings.getProperty("account." + n + ".rows", "100000"));
            }
        }
        return 0;
    }

    /** The workspace of the path, when the key's account owns it. */
    private static String workspace(boolean own, ReportsServer.Account account, String[] path) throws ApiException {
        if (!own) {
            throw new ApiException(INVALID_KEY, "The authtoken is not a live key of " + path[0]);
        }
        if (path.length < 2 || !account.workspaces.contains(path[1])) {
            throw new ApiException(NO_SUCH_WORKSPACE, "No workspace " + (path.length < 2 ? "" : path[1]) + " in " + path[0]);
        }
        return path[1];
    }
}
