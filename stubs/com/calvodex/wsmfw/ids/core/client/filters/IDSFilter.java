// Stand-in for the maker's identity-verification filter: lets a request through once the session passed the second factor, else answers 401.
package com.calvodex.wsmfw.ids.core.client.filters;

import com.adventnet.iam.security.SecurityRequestWrapper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class IDSFilter implements Filter {

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        if (Boolean.TRUE.equals(request.getSession().getAttribute("TFA_SUCCESS"))) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(new JSONObject().put("status", "TFA_REQUIRED")
                .put("ids-url-id", ((SecurityRequestWrapper) request).getURLActionRule().getCustomAttribute("ids-url-id")).toString());
    }
}
