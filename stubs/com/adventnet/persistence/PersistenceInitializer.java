// Stand-in for the maker's persistence framework: the persistence configuration, read from <server.dir>/conf/servicedesk.properties.
package com.adventnet.persistence;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class PersistenceInitializer {

    private static Properties configuration;

    public static synchronized String getConfigurationValue(String key) {
        if (configuration == null) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(System.getProperty("server.dir", "..") + "/conf/servicedesk.properties")) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            configuration = properties;
        }
        return configuration.getProperty(key);
    }
}
