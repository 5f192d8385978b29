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

    private final Properties properties = new Properties();

    private SecurityFilterProperties(String context) {
        try (InputStream in = new FileInputStream(System.getProperty("server.dir", "..") + "/webapps/" + context + "/WEB-INF/security.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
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
