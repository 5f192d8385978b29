// Stand-in for the maker's query framework: a table column, or "*" for all columns of a table.
package com.adventnet.ds.query;

public class Column {

    private final String tableAlias;
    private final String columnName;
    private String function;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    /** COUNT of this column. */
    public Column count() {
        Column count = new Column(tableAlias, columnName);
        count.function = "COUNT";
        return count;
    }

    /** The label of the column in a result. */
    public String getColumnAlias() {
        return columnName;
    }

    public String toString() {
        String column = tableAlias == null ? columnName : tableAlias + "." + columnName;
        return function == null ? column : function + "(" + column + ")";
    }
}
