// Stand-in for the maker's database layer: a JDBC result set as the query framework reads it.
package com.adventnet.db.adapter;

import java.sql.ResultSet;

public class ResultSetAdapter {

    private final ResultSet resultSet;

    public ResultSetAdapter(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }
}
