package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Plain JDBC helpers over the product's database.
 */
public class DBUtilities {

    private static final Logger LOGGER = Logger.getLogger(DBUtilities.class.getName());
    private static final DBUtilities INSTANCE = new DBUtilities();

    public static DBUtilities getInstance() {
        return INSTANCE;
    }

    /** A connection that the caller closes; the purpose is logged. */
    public Connection getConnection(String purpose) throws SQLException {
        LOGGER.log(Level.FINE, "Connection taken for {0}", purpose);
        return RelationalAPI.getInstance().getConnection();
    }

    /** The column's value in the first row of the table that matches, or null. */
    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws DataAccessException {
        return DataAccessUtil.getInstance().get(tableName, criteria).getValue(tableName, columnName, null);
    }

    public static void closeQuietly(AutoCloseable resource) {
        try {
            if (resource != null) {
                resource.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Closing failed", e);
        }
    }
}
