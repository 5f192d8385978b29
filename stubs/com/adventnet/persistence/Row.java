// Stand-in for the maker's persistence framework: one table row; a new row takes its generated primary key when it is first read or stored.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Row {

    private final String tableName;
    private final TableDefinition definition;
    final Map<String, Object> values = new LinkedHashMap<>();
    final Set<String> changedColumns = new LinkedHashSet<>();
    /** The values as last read from or written to the database; null for a row not stored yet. */
    Map<String, Object> originalValues;
    /** After a write, until the row changes again: the values before that write, and 1 if it inserted the row. */
    boolean justWritten;
    Map<String, Object> valuesBeforeWrite;
    int operationIndex;

    public Row(String tableName) {
        this.tableName = tableName;
        this.definition = definition(tableName);
    }

    /** A row read from the database. */
    Row(String tableName, Map<String, Object> storedValues) {
        this.tableName = tableName;
        this.definition = definition(tableName);
        values.putAll(storedValues);
        originalValues = new HashMap<>(storedValues);
    }

    private static TableDefinition definition(String tableName) {
        try {
            return MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (DataAccessException e) {
            return null;
        }
    }

    Row copy() {
        Row copy = new Row(tableName, values);
        copy.originalValues = originalValues == null ? null : new HashMap<>(originalValues);
        copy.changedColumns.addAll(changedColumns);
        return copy;
    }

    TableDefinition getTableDefinition() {
        return definition;
    }

    public String getTableName() {
        return tableName;
    }

    public String getOriginalTableName() {
        return tableName;
    }

    public List<String> getPKColumns() {
        return definition != null ? definition.getPrimaryKey().getColumnList() : new ArrayList<>();
    }

    public List<String> getColumns() {
        return definition != null ? definition.getColumnNames() : new ArrayList<>(values.keySet());
    }

    /** The value of the column; a new row's generated primary key is drawn from its sequence on first use. */
    public Object get(String columnName) {
        String name = columnName.toUpperCase(Locale.ROOT);
        if (originalValues == null && !values.containsKey(name) && definition != null) {
            ColumnDefinition column = definition.getColumnDefinitionByName(name);
            if (column != null && column.getUniqueValueGeneration() != null) {
                set(name, DataAccess.nextValue(column.getUniqueValueGeneration().getGeneratorName()));
            }
        }
        return values.get(name);
    }

    /** The value as stored; right after a write, until the row changes again, the value before that write. */
    public Object getOriginalValue(String columnName) {
        Map<String, Object> original = justWritten ? valuesBeforeWrite : originalValues;
        return original == null ? null : original.get(columnName.toUpperCase(Locale.ROOT));
    }

    /** 1 right after the write that inserted the row, until it changes again; else 0. */
    public int getOperationIndex() {
        return operationIndex;
    }

    /** Sets a value, converting text or numbers to the column's SQL type. */
    public void set(String columnName, Object value) {
        String name = columnName.toUpperCase(Locale.ROOT);
        ColumnDefinition column = definition == null ? null : definition.getColumnDefinitionByName(name);
        if (column != null && value != null) {
            switch (column.getDataType()) {
                case "bigint": value = value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim()); break;
                case "integer": value = value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim()); break;
                case "boolean": value = value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim()); break;
                default: break;
            }
        }
        values.put(name, value);
        changedColumns.add(name);
        justWritten = false;
        operationIndex = 0;
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public Integer getInt(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    public Boolean getBoolean(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }

    public String toString() {
        return tableName + values;
    }
}
