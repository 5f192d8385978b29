package com.calvodex.servicedesk.utils;

import com.adventnet.db.adapter.ResultSetAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs raw SQL on a connection of its own and hands the rows to a transformer; everything is
 * closed afterwards.
 */
public class SDQueryExecutor {

    public interface SDDataSetTransformer<T> {
        T transform(DataSet dataSet) throws SQLException;
    }

    public static <T> T execQuery(String sql, SDDataSetTransformer<T> transformer) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            return transformer.transform(new DataSet(new ResultSetAdapter(resultSet), statement));
        }
    }
}
