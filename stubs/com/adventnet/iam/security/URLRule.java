// Stand-in for the maker's web security framework: a configured URL rule, a path pattern that needs authentication unless optional.
package com.adventnet.iam.security;

public class URLRule extends ActionRule {

    URLRule(String path, boolean optionalURL) {
        super(path, optionalURL);
    }

    boolean matches(String uri) {
        return uri.matches(getPath());
    }
}
