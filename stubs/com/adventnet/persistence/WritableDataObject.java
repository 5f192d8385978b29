// Stand-in for the maker's persistence framework: the DataObject that the persistence layer reads into and writes from.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class WritableDataObject implements DataObject {

    private List<Row> rows = new ArrayList<>();
    List<Row> addedRows = new ArrayList<>();
    Set<Row> updatedRows = new LinkedHashSet<>();
    List<Row> deletedRows = new ArrayList<>();

    public WritableDataObject() {
    }

    /** Adds a row; one read from the database is kept as it is, any other is inserted on the next write. */
    public void addRow(Row row) {
        rows.add(row);
        if (row.originalValues == null) {
            addedRows.add(row);
        }
    }

    public void updateRow(Row row) {
        if (row.originalValues != null && rows.contains(row)) {
            updatedRows.add(row);
        }
    }

    /** The row's set columns are written on the next write, where its primary key matches. */
    public void updateBlindly(Row row) {
        row.originalValues = new java.util.HashMap<>(row.values);
        rows.add(row);
        updatedRows.add(row);
    }

    public void deleteRow(Row row) {
        rows.remove(row);
        updatedRows.remove(row);
        if (!addedRows.remove(row) && row.originalValues != null) {
            deletedRows.add(row);
        }
    }

    /** Rows read from the database and changed by set() count as updated, with or without updateRow. */
    void collectChangedRows() {
        rows.stream().filter(row -> row.originalValues != null && !row.changedColumns.isEmpty()).forEach(updatedRows::add);
    }

    /** After a write, every row stands as stored. */
    void markStored() {
        for (Row row : rows) {
            row.justWritten = true;
            row.valuesBeforeWrite = row.originalValues;
            row.operationIndex = addedRows.contains(row) ? 1 : 0;
            row.originalValues = new java.util.HashMap<>(row.values);
            row.changedColumns.clear();
        }
        addedRows.clear();
        updatedRows.clear();
        deletedRows.clear();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public boolean containsTable(String tableName) {
        return size(tableName) > 0;
    }

    public int size(String tableName) {
        return rowsOf(tableName, null).size();
    }

    public List<String> getTableNames() {
        return rows.stream().map(Row::getTableName).distinct().collect(Collectors.toList());
    }

    public Row getRow(String tableName) {
        return getRow(tableName, null);
    }

    public Row getRow(String tableName, Criteria criteria) {
        List<Row> matching = rowsOf(tableName, criteria);
        return matching.isEmpty() ? null : matching.get(0);
    }

    public Row getFirstRow(String tableName) throws DataAccessException {
        Row row = getRow(tableName);
        if (row == null) {
            throw new DataAccessException("No row of table " + tableName);
        }
        return row;
    }

    public Iterator getRows(String tableName) {
        return getRows(tableName, null);
    }

    public Iterator getRows(String tableName, Criteria criteria) {
        return rowsOf(tableName, criteria).iterator();
    }

    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        return getFirstRow(tableName).get(columnName);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    public Iterator get(String tableName, String columnName) {
        return rowsOf(tableName, null).stream().map(row -> row.get(columnName)).iterator();
    }

    List<Row> rowsOf(String tableName, Criteria criteria) {
        String name = tableName.toLowerCase(Locale.ROOT);
        return rows.stream().filter(row -> row.getTableName().toLowerCase(Locale.ROOT).equals(name))
                .filter(row -> criteria == null || criteria.matches(row)).collect(Collectors.toList());
    }

    /** A deep copy: changing the copy's rows leaves this object's rows as they are. */
    public Object clone() {
        WritableDataObject copy = new WritableDataObject();
        for (Row row : rows) {
            Row rowCopy = row.copy();
            copy.rows.add(rowCopy);
            if (addedRows.contains(row)) {
                copy.addedRows.add(rowCopy);
            }
            if (updatedRows.contains(row)) {
                copy.updatedRows.add(rowCopy);
            }
        }
        return copy;
    }

    public String toString() {
        return rows.toString();
    }
}
