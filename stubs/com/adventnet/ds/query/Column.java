// Stand-in for the maker's query framework: a table column, or "*" for all columns of a table.
package com.adventnet.ds.query;

public class Column {

    private final String tableAlias;
    private final String columnName;
    private Operation.operationType operation;
    private Object operand;
    private int type;
    private String function;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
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
