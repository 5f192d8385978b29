// Stand-in for the maker's query framework: the rows of a raw SQL result, read by column label or 1-based index.
package com.adventnet.ds.query;

import com.adventnet.db.adapter.ResultSetAdapter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet {

    private final ResultSet resultSet;

    public DataSet(ResultSetAdapter adapter, Statement statement) {
        this.resultSet = adapter.getResultSet();
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public Object getValue(String columnLabel) throws SQLException {
        return resultSet.getObject(columnLabel);
    }

    public String getAsString(String columnLabel) throws SQLException {
        return resultSet.getString(columnLabel);
    }

    public String getAsString(int index) throws SQLException {
        return resultSet.getString(index);
    }

    public int getColumnCount() throws SQLException {
        return resultSet.getMetaData().getColumnCount();
    }

    public String getColumnName(int index) throws SQLException {
        return resultSet.getMetaData().getColumnLabel(index);
    }
}
