// Stand-in for the maker's web security framework: the rule of a URL path that the filter matched for a request.
package com.adventnet.iam.security;

public class ActionRule {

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

    public String toString() {
        return "ActionRule[path=" + path + ", optional=" + optionalURL + "]";
    }
}
