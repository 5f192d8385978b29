package com.calvodex.servicedesk.setup.util;

import com.adventnet.persistence.PersistenceInitializer;

import java.util.HashMap;
import java.util.Objects;

/**
 * The HTTP proxy through which the server reaches outside servers.
 */
public class HttpClientUtil {

    /** proxyHost, proxyPort, proxyUsername, proxyPassword from settings proxy.host, .port, .username, .password; "" when unset. */
    public static HashMap<String, String> fetchProxyDetails() {
        HashMap<String, String> proxy = new HashMap<>();
        for (String name : new String[]{"Host", "Port", "Username", "Password"}) {
            proxy.put("proxy" + name, Objects.toString(PersistenceInitializer.getConfigurationValue("proxy." + name.toLowerCase()), ""));
        }
        return proxy;
    }
}
