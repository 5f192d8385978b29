package com.calvodex.servicedesk.notification.persistence;

import java.util.ArrayList;

/**
 * A row to add to a table, column by column (AddRow and its AddColumns in NotificationHandler.xml).
 */
public class RowHandler {

    private final String tableName;
    private final ArrayList<ColumnHandler> columnHandlers = new ArrayList<>();

    RowHandler(String tableName) {
        this.tableName = tableName;
    }

    /** The column takes refColumn of refTable, looked up as qryColumn of the qryTable row that holds it. */
    public void addColumnHandler(String columnName, String refTable, String refColumn, String qryTable, String qryColumn) {
        columnHandlers.add(new ColumnHandler(columnName, null, refTable, refColumn, qryTable, qryColumn));
    }

    /** The column takes refColumn of refTable. */
    public void addColumnHandler(String columnName, String refTable, String refColumn) {
        addColumnHandler(columnName, refTable, refColumn, null, null);
    }

    /** The column takes the value. */
    public void addColumnHandler(String columnName, Object value) {
        columnHandlers.add(new ColumnHandler(columnName, value, null, null, null, null));
    }

    public String getTableName() {
        return tableName;
    }

    public ArrayList getColumnHandlers() {
        return columnHandlers;
    }
}
