// Stand-in for the reports server: /iam/apiauthtoken/delete, revoking an AT key.
package com.zoho.reports.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

class AuthTokenDeleteHandler implements HttpHandler {

    private final ReportsServer server;

    AuthTokenDeleteHandler(ReportsServer server) {
        this.server = server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String key = ReportsServer.params(exchange).get("AUTHTOKEN");
        if (key != null && server.keys.remove(key) != null) {
            ReportsServer.reply(exchange, "RESULT", "TRUE");
        } else {
            ReportsServer.reply(exchange, "RESULT", "FALSE", "CAUSE", "INVALID_AUTHTOKEN");
        }
    }
}
