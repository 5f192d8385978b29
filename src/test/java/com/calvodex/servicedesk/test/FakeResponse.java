/*
 * Builds an HttpServletResponse as a JDK dynamic proxy that records what product code sets, so a
 * test can assert on the status, content type, headers, cookies and bytes written. Both
 * getOutputStream and getWriter feed the same body buffer, and bodyText decodes that buffer as
 * UTF-8.
 */
package com.calvodex.servicedesk.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet response for calling product code directly: keeps the status, headers, content type,
 * cookies and body written; anything else answers null.
 */
public class FakeResponse {

    /**
     * Stays 200 unless setStatus is called; sendError falls to the default case and leaves it
     * unchanged.
     */
    public int status = 200;
    public String contentType;
    public final Map<String, String> headers = new HashMap<>();
    public final List<Cookie> cookies = new ArrayList<>();
    public final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public String bodyText() {
        return body.toString(StandardCharsets.UTF_8);
    }

    public HttpServletResponse build() {
        // Each byte goes straight into body, and isReady is always true because these writes never
        // block.
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletResponse.class}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "setStatus": status = (Integer) args[0]; return null;
                case "getStatus": return status;
                case "setContentType": contentType = (String) args[0]; return null;
                case "getContentType": return contentType;
                // addHeader acts like setHeader: a second value for the same name replaces the
                // first.
                case "setHeader": case "addHeader": headers.put((String) args[0], (String) args[1]); return null;
                case "getHeader": return headers.get(args[0]);
                case "addCookie": cookies.add((Cookie) args[0]); return null;
                case "getOutputStream": return out;
                // A new auto-flushing writer is made on each call; println flushes into body, but
                // plain print or write stays in the writer until it is flushed.
                case "getWriter": return new PrintWriter(out, true, StandardCharsets.UTF_8);
                default: return null;
            }
        });
    }
}
