// Stand-in for the maker's web security framework: request helpers and the request bound to the thread by its filter.
package com.adventnet.iam.security;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

    static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

    public static HttpServletRequest getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    /** The request URI without the context path. */
    public static String getRequestPath(HttpServletRequest request) {
        return request.getRequestURI().substring(request.getContextPath().length());
    }

    public static boolean isValidPattern(String value, String regex) {
        return value != null && value.matches(regex);
    }

    public static String getCSRFParamName(HttpServletRequest request) {
        return SecurityFilterProperties.getInstance(request).getProperty("csrf.param.name");
    }

    /** The value of the CSRF cookie that the request carries, or null. */
    public static String getCSRFCookie(HttpServletRequest request) {
        return getCookie(request, SecurityFilterProperties.getInstance(request).getProperty("csrf.cookie.name"));
    }

    public static String getCookie(HttpServletRequest request, String name) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
