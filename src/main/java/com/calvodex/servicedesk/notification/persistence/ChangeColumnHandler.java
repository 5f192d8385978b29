package com.calvodex.servicedesk.notification.persistence;

import java.util.ArrayList;

/**
 * A rule of NotificationHandler.xml: a change to a column of a table, optionally only when the
 * column's new value equals the value looked up in a mapping table, adds the rows of its tables.
 */
public class ChangeColumnHandler {

    private final String tableName;
    private final String interestedColumn;
    private String mappingTable;
    private String mappingColumn;
    private String condColumn;
    private Object condValue;
    private final ArrayList<TableHandler> tableHandlers = new ArrayList<>();

    public ChangeColumnHandler(String tableName, String interestedColumn) {
        this.tableName = tableName;
        this.interestedColumn = interestedColumn;
    }

    /** The column's new value must equal mappingColumn of the mappingTable row whose condColumn is condValue. */
    public ChangeColumnHandler(String tableName, String interestedColumn, String mappingTable, String mappingColumn, String condColumn, Object condValue) {
        this(tableName, interestedColumn);
        this.mappingTable = mappingTable;
        this.mappingColumn = mappingColumn;
        this.condColumn = condColumn;
        this.condValue = condValue;
    }

    /** A new group of rows to add when the column changes. */
    public TableHandler addTableHandler(String name) {
        TableHandler tableHandler = new TableHandler();
        tableHandlers.add(tableHandler);
        return tableHandler;
    }

    public String getTableName() {
        return tableName;
    }

    public String getInterestedColumn() {
        return interestedColumn;
    }

    public String getMappingTable() {
        return mappingTable;
    }

    public String getMappingColumn() {
        return mappingColumn;
    }

    public String getCondColumn() {
        return condColumn;
    }

    public Object getCondValue() {
        return condValue;
    }

    public ArrayList getTableHandlers() {
        return tableHandlers;
    }
}
