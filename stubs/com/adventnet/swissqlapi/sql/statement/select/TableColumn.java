// Stand-in for SwisSQL's column reference: a column name as written, or a quoted text literal with its quotes.
package com.adventnet.swissqlapi.sql.statement.select;

public class TableColumn {

    private final String columnName;

    public TableColumn(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String toString() {
        return columnName;
    }
}
