// Stand-in for the reports server: /api/<email>[/<workspace>], the reports API, its ZOHO_ACTION answered in JSON or XML.
package com.zoho.reports.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;
import org.json.XML;

class ApiHandler implements HttpHandler {

    /** Error codes of this server. */
    static final int INVALID_KEY = 7301;
    static final int NO_SUCH_WORKSPACE = 7103;
    static final int UNKNOWN_ACTION = 7001;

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
            response.put("result", answer(action, path, params));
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
    private Object answer(String action, String[] path, Map<String, String> params) throws ApiException {
        ReportsServer.Account account = server.accountOfKey(params.get("authtoken"));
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
                throw new ApiException(UNKNOWN_ACTION, "Unknown ZOHO_ACTION " + action);
        }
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
