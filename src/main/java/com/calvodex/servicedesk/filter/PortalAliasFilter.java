/*
 * Runs each request under the default help desk while URLRewriteUtil decides whether its URI is a
 * portal alias. A non-null answer becomes a redirect to that path under the server root, and a
 * null answer passes the request down the chain unchanged. The thread-local help desk is cleared
 * afterwards in every case, including exceptions, so a pooled thread never carries it into its
 * next request.
 */
package com.calvodex.servicedesk.filter;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.setup.util.URLRewriteUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /portal/<alias>/<rest>: switches to the alias's help desk (cookie PORTALID, by the rules of
 * WEB-INF/urlrewrite.xml) and redirects to /<rest>; any other request goes on down the chain.
 */
public class PortalAliasFilter implements Filter {

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Set before the lookup so that it, and any later filter or servlet in the chain, runs
        // under the default help desk.
        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        try {
            String url = URLRewriteUtil.getInstance().getAliasRedirectionURL(request.getRequestURI(), request, response);
            if (url == null) {
                filterChain.doFilter(request, response);
            } else {
                // For example, an answer of "home.do" redirects to "/home.do", which is not
                // prefixed with the context path.
                response.sendRedirect("/" + url);
            }
        } finally {
            MDHThreadLocal.setHelpdeskId(null);
        }
    }
}
