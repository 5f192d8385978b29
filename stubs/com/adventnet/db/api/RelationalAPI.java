// Stand-in for the maker's database layer: JDBC connections to the product's PostgreSQL, from the persistence configuration.
package com.adventnet.db.api;

import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public Connection getConnection() throws SQLException {
        String url = "jdbc:postgresql://" + PersistenceInitializer.getConfigurationValue("db.host") + ":"
                + PersistenceInitializer.getConfigurationValue("db.port") + "/" + PersistenceInitializer.getConfigurationValue("db.name")
                + "?stringtype=unspecified";
        return DriverManager.getConnection(url, PersistenceInitializer.getConfigurationValue("db.user"), PersistenceInitializer.getConfigurationValue("db.password"));
    }
}
