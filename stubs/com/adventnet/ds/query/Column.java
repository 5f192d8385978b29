// Stand-in for the maker's query framework: a table column, or "*" for all columns of a table.
package com.adventnet.ds.query;

public class Column {

    private final String tableAlias;
    private final String columnName;
    private String columnAlias;
    private Operation.operationType operation;
    private Object operand;
    private int type;
    /** The SQL around the column, "%s" standing for it, e.g. "COUNT(%s)". */
    private String function;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    /** A column selected under a label of its own. */
    public Column(String tableAlias, String columnName, String columnAlias) {
        this(tableAlias, columnName);
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    /** The column's value changed by the operation, e.g. VALUE_INDEX - 1. */
    public static Column createOperation(Operation.operationType operation, Column column, Object operand) {
        Column result = new Column(column.getTableAlias(), column.getColumnName());
        result.operation = operation;
        result.operand = operand;
        return result;
    }

    /** The SQL type of the column's value (java.sql.Types). */
    public void setType(int type) {
        this.type = type;
    }

    /** The operation as SQL over the column of the updated row, with its operand appended to params; null for a plain column. */
    String toOperationSQL(java.util.List<Object> params) {
        if (operation == null) {
            return null;
        }
        params.add(operand);
        String sql = columnName + " - ?";
        return type == java.sql.Types.BIGINT ? "CAST(" + sql + " AS BIGINT)" : sql;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    /** COUNT of this column. */
    public Column count() {
        return function("COUNT(%s)");
    }

    /** COUNT of the distinct values of this column. */
    public Column distinctCount() {
        return function("COUNT(DISTINCT %s)");
    }

    /** This column of epoch milliseconds as a timestamp. */
    public Column timestamp() {
        return function("TO_TIMESTAMP(%s / 1000.0)");
    }

    private Column function(String sql) {
        Column column = new Column(tableAlias, columnName, columnAlias);
        column.function = sql;
        return column;
    }

    /** The label of the column in a result. */
    public String getColumnAlias() {
        return columnAlias != null ? columnAlias : columnName;
    }

    /** The column as SQL, with its label when it has one of its own. */
    String toSelectSQL() {
        return columnAlias == null ? toString() : toString() + " AS \"" + columnAlias + "\"";
    }

    public String toString() {
        String column = tableAlias == null ? columnName : tableAlias + "." + columnName;
        return function == null ? column : String.format(function, column);
    }
}
