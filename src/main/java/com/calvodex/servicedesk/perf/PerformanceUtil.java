package com.calvodex.servicedesk.perf;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Helpers of the performance collectors.
 */
public class PerformanceUtil {

    /** A new connection to the product's database; the caller closes it. */
    public static Connection getConnection() {
        try {
            return RelationalAPI.getInstance().getConnection();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open a connection to the database", e);
        }
    }
}
