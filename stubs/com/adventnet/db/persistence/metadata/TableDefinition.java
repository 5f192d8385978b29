// Stand-in for the maker's metadata registry: a table's columns, their SQL types and its primary key.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TableDefinition {

    private final String tableName;
    private final Map<String, String> columnTypes;
    private final PrimaryKeyDefinition primaryKey;

    public TableDefinition(String tableName, Map<String, String> columnTypes, List<String> primaryKeyColumns) {
        this.tableName = tableName;
        this.columnTypes = columnTypes;
        this.primaryKey = new PrimaryKeyDefinition(primaryKeyColumns);
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public List<String> getColumnNames() {
        return new ArrayList<>(columnTypes.keySet());
    }

    /** A single BIGINT primary-key column takes its values from the sequence generator named "Table.COLUMN". */
    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        String name = columnName.toUpperCase(Locale.ROOT);
        String type = columnTypes.get(name);
        if (type == null) {
            return null;
        }
        boolean generated = "bigint".equals(type) && primaryKey.getColumnList().equals(List.of(name));
        return new ColumnDefinition(type, generated ? new UniqueValueGeneration(tableName + "." + name) : null);
    }
}
