// Stand-in for the maker's sign-in framework: the request's parameters as JSON.
package com.calvodex.ads.fw.common.util;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ServletRequestHandler {

    /** Each parameter's first value under its name. */
    public static JSONObject getRequestParameters(HttpServletRequest request) {
        JSONObject parameters = new JSONObject();
        request.getParameterMap().forEach((name, values) -> parameters.put(name, values[0]));
        return parameters;
    }
}
