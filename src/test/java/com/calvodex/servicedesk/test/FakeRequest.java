/*
 * Builds HttpServletRequest objects as JDK dynamic proxies that answer from the public fields, so
 * a test fills the fields and then calls build. The handlers read the fields on every call, so
 * changes made after build still show through the returned proxy. The session proxy reads and
 * writes the shared session map.
 */
package com.calvodex.servicedesk.test;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A servlet request for calling product code directly: headers, request and session attributes,
 * cookies, URI, query string and remote address; anything else answers null.
 */
public class FakeRequest {

    public final Map<String, String> headers = new HashMap<>();
    public final Map<String, Object> attributes = new HashMap<>();
    public final Map<String, Object> session = new HashMap<>();
    public final Map<String, String> parameters = new HashMap<>();
    /**
     * Null by default, so getCookies answers null, as a servlet request does when it carries no
     * cookies.
     */
    public Cookie[] cookies;
    public String contextPath = "";
    public String requestURI = "/";
    /**
     * Null means the request has no query string.
     */
    public String queryString;
    public String method = "GET";
    public String remoteAddr = "127.0.0.1";

    public HttpServletRequest build() {
        // One session proxy is made per build, and every getSession call on that request returns
        // it, with or without an argument.
        HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpSession.class}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "getAttribute": return session.get(args[0]);
                // Returns the previous value; callers of the void setAttribute ignore it.
                case "setAttribute": return session.put((String) args[0], args[1]);
                default: return null;
            }
        });
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "getHeader": return headers.get(args[0]);
                case "getAttribute": return attributes.get(args[0]);
                case "setAttribute": return attributes.put((String) args[0], args[1]);
                case "getParameter": return parameters.get(args[0]);
                case "getSession": return httpSession;
                case "getCookies": return cookies;
                case "getContextPath": return contextPath;
                case "getRequestURI": return requestURI;
                case "getQueryString": return queryString;
                case "getMethod": return method;
                case "getRemoteAddr": return remoteAddr;
                // Any method not listed, such as getParameterValues or getServletPath, answers
                // null.
                default: return null;
            }
        });
    }
}
