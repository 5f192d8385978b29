/*
 * Runs a SelectQuery over JDBC to read a single number. The query is turned into SQL with
 * placeholders, and its values are collected in a list and bound in that order to a prepared
 * statement.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the API's queries over JDBC.
 */
public class DButilities {

    private static final DButilities INSTANCE = new DButilities();

    public static DButilities getInstance() {
        return INSTANCE;
    }

    /** The number in the column of the query's first row; 0 when there is no row. */
    public long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws Exception {
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(params, new ArrayList<Column>());
        // Try-with-resources closes the statement and connection even when the query throws.
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                // JDBC placeholders count from 1, so list entry i binds to placeholder i + 1: for
                // params [5, "x"], 5 goes to ?1.
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(columnIndex) : 0;
            }
        }
    }
}
