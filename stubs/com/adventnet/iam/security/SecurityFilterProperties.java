// Stand-in for the maker's web security framework: the security settings of a web context, from its WEB-INF/security.properties.
package com.adventnet.iam.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

public class SecurityFilterProperties {

    private static final String HEADER_PREFIX = "response.header.";
    private static final Map<String, SecurityFilterProperties> CONTEXTS = new ConcurrentHashMap<>();

    private static final String RULE_PREFIX = "url.rule.";
    private static final String ATTRIBUTE_PREFIX = "url.attribute.";

    private final Properties properties = new Properties();
    private final List<URLRule> urlRules = new ArrayList<>();
    private ZSecAuthenticationProviderImpl authenticationProvider;

    private SecurityFilterProperties(String context) {
        try (InputStream in = new FileInputStream(System.getProperty("server.dir", "..") + "/webapps/" + context + "/WEB-INF/security.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(RULE_PREFIX)) {
                urlRules.add(new URLRule(key.substring(RULE_PREFIX.length()), "optional".equals(properties.getProperty(key))));
            }
        }
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(ATTRIBUTE_PREFIX)) {
                String nameAndPath = key.substring(ATTRIBUTE_PREFIX.length());
                String path = nameAndPath.substring(nameAndPath.indexOf('.') + 1);
                urlRules.stream().filter(rule -> rule.getPath().equals(path))
                        .forEach(rule -> rule.customAttributes.put(nameAndPath.substring(0, nameAndPath.indexOf('.')), properties.getProperty(key)));
            }
        }
    }

    /** The settings of the named context; ROOT is the context at "/". */
    public static SecurityFilterProperties getInstance(String context) {
        return CONTEXTS.computeIfAbsent(context, SecurityFilterProperties::new);
    }

    static SecurityFilterProperties getInstance(HttpServletRequest request) {
        String contextPath = request.getContextPath();
        return getInstance(contextPath.isEmpty() ? "ROOT" : contextPath.substring(1));
    }

    /** The rule whose path pattern the URI matches: settings url.rule.<regex>=authenticated|optional. */
    public URLRule getURLRule(String uri) {
        return urlRules.stream().filter(rule -> rule.matches(uri)).findFirst().orElse(null);
    }

    /** The provider that the authentication.provider setting names. */
    synchronized ZSecAuthenticationProviderImpl getAuthenticationProvider() {
        if (authenticationProvider == null) {
            try {
                authenticationProvider = (ZSecAuthenticationProviderImpl) Class.forName(properties.getProperty("authentication.provider"))
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return authenticationProvider;
    }

    String getProperty(String key) {
        return properties.getProperty(key);
    }

    /** The headers every response carries, from the response.header.<name> settings. */
    public Collection<ResponseHeaderRule> getDefaultResponseHeaderRules() {
        List<ResponseHeaderRule> rules = new ArrayList<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(HEADER_PREFIX)) {
                rules.add(new ResponseHeaderRule(key.substring(HEADER_PREFIX.length()), properties.getProperty(key)));
            }
        }
        return rules;
    }
}
