// Stand-in for the maker's web security framework: wraps each request, binds it to the thread, and asks the configured provider to authenticate URLs with a non-optional rule.
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter {

    public static SecurityFilterProperties getInitParameters(HttpServletRequest request) {
        return SecurityFilterProperties.getInstance(request);
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        SecurityRequestWrapper request = new SecurityRequestWrapper((HttpServletRequest) req);
        HttpServletResponse response = (HttpServletResponse) res;
        request.setAttribute(SecurityRequestWrapper.class.getName(), request);
        SecurityUtil.CURRENT_REQUEST.set(request);
        try {
            SecurityFilterProperties properties = getInitParameters(request);
            URLRule rule = properties.getURLRule(SecurityUtil.getRequestPath(request));
            if (rule != null) {
                request.setAttribute(SecurityRequestWrapper.ZsecAttributes.urlrule.name(), rule);
                if (!rule.isOptionalURL() && !properties.getAuthenticationProvider().isAuthenticated(request, response)) {
                    if (response.getStatus() == HttpServletResponse.SC_OK) {
                        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    }
                    return;
                }
            }
            chain.doFilter(request, response);
        } finally {
            SecurityUtil.CURRENT_REQUEST.remove();
        }
    }
}
