// Stand-in for the reports server: /iam/apiauthtoken/nb/create, a new AT key for an account's email and password.
package com.zoho.reports.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

class AuthTokenCreateHandler implements HttpHandler {

    private final ReportsServer server;

    AuthTokenCreateHandler(ReportsServer server) {
        this.server = server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = ReportsServer.params(exchange);
        ReportsServer.Account account = server.signIn(params.get("EMAIL_ID"), params.get("PASSWORD"));
        if (account == null) {
            ReportsServer.reply(exchange, "RESULT", "FALSE", "CAUSE", "INVALID_CREDENTIALS");
        } else {
            String key = server.newKey();
            server.keys.put(key, account.email.toLowerCase());
            ReportsServer.reply(exchange, "RESULT", "TRUE", "AUTHTOKEN", key);
        }
    }
}
