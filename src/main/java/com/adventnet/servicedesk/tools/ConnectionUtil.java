package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Facts about the product's database server, read once from a connection.
 */
public class ConnectionUtil {

    private static String activeDBServer;
    private static String dbName;

    /** "postgres", "mssql", or else the server's product name in lower case. */
    public static String getActiveDBServer() throws SQLException {
        if (activeDBServer == null) {
            read();
        }
        return activeDBServer;
    }

    public static String getDBName() throws SQLException {
        if (dbName == null) {
            read();
        }
        return dbName;
    }

    private static synchronized void read() throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            String product = connection.getMetaData().getDatabaseProductName();
            dbName = connection.getCatalog();
            activeDBServer = product.equals("PostgreSQL") ? "postgres" : product.contains("SQL Server") ? "mssql" : product.toLowerCase();
        }
    }
}
