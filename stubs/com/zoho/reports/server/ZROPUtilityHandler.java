// Stand-in for the reports server: /ZROPUtility, its accounts URL with the add-on licence flag, and its version.
package com.zoho.reports.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

class ZROPUtilityHandler implements HttpHandler {

    private final ReportsServer server;

    ZROPUtilityHandler(ReportsServer server) {
        this.server = server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = ReportsServer.params(exchange);
        String action = params.getOrDefault("ZROP_ACTION", "");
        if (action.equals("getIAMURL")) {
            ReportsServer.reply(exchange, "message", server.getAccountsURL(), "sdp_license_status", server.settings.getProperty("sdp.license", "false"));
        } else if (action.equals("getAPLUSVersion")) {
            ReportsServer.reply(exchange, "aplusVersion", server.settings.getProperty("version"));
        } else {
            ReportsServer.reply(exchange, 400, "text/plain", "Unknown ZROP_ACTION " + action);
        }
    }
}
