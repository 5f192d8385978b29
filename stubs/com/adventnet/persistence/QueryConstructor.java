// Stand-in for the maker's persistence framework: joins a table into a query along a foreign key found in the database's catalog.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QueryConstructor {

    public static void addJoin(SelectQuery query, String table, Join foreignKey, boolean innerJoin) {
        query.addJoin(foreignKey);
    }

    /** The join from one table to the other along a foreign key of either, or null when none links them. */
    public static Join getSuitableFK(String fromTable, String toTable) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            for (boolean fromReferences : new boolean[]{true, false}) {
                String parent = (fromReferences ? toTable : fromTable).toLowerCase(Locale.ROOT);
                String child = (fromReferences ? fromTable : toTable).toLowerCase(Locale.ROOT);
                List<String> fromColumns = new ArrayList<>();
                List<String> toColumns = new ArrayList<>();
                try (ResultSet keys = connection.getMetaData().getCrossReference(null, null, parent, null, null, child)) {
                    while (keys.next()) {
                        fromColumns.add(keys.getString(fromReferences ? "FKCOLUMN_NAME" : "PKCOLUMN_NAME"));
                        toColumns.add(keys.getString(fromReferences ? "PKCOLUMN_NAME" : "FKCOLUMN_NAME"));
                    }
                }
                if (!fromColumns.isEmpty()) {
                    return new Join(fromTable, toTable, fromColumns.toArray(new String[0]), toColumns.toArray(new String[0]), Join.INNER_JOIN);
                }
            }
        }
        return null;
    }
}
