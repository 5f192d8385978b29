package com.calvodex.servicedesk.notification.persistence;

import java.util.ArrayList;

/**
 * The rows that an AddTable of NotificationHandler.xml adds, one per AddRow.
 */
public class TableHandler {

    private final ArrayList<RowHandler> rowHandlers = new ArrayList<>();

    public RowHandler addRowHandler(String tableName) {
        RowHandler rowHandler = new RowHandler(tableName);
        rowHandlers.add(rowHandler);
        return rowHandler;
    }

    public ArrayList getRowHandlers() {
        return rowHandlers;
    }
}
