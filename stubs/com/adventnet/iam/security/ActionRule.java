// Stand-in for the maker's web security framework: the rule of a URL path that the filter matched for a request.
package com.adventnet.iam.security;

import java.util.HashMap;
import java.util.Map;

public class ActionRule {

    final Map<String, Object> customAttributes = new HashMap<>();
    private final String path;
    private final boolean optionalURL;

    ActionRule(String path, boolean optionalURL) {
        this.path = path;
        this.optionalURL = optionalURL;
    }

    public String getPath() {
        return path;
    }

    /** Whether the URL may be called without authentication. */
    public boolean isOptionalURL() {
        return optionalURL;
    }

    /** A value the settings give the rule: url.attribute.<name>.<path pattern>=<value>. */
    public Object getCustomAttribute(String name) {
        return customAttributes.get(name);
    }

    public String toString() {
        return "ActionRule[path=" + path + ", optional=" + optionalURL + "]";
    }
}
