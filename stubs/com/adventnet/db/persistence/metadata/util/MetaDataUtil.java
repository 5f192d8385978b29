// Stand-in for the maker's metadata registry: table definitions read from the database's own catalog.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {

    private static final Map<String, TableDefinition> TABLES = new ConcurrentHashMap<>();

    public static DataDictionary getDataDictionary(String moduleName) {
        return new DataDictionary();
    }

    public static TableDefinition getTableDefinitionByName(String tableName) throws DataAccessException {
        TableDefinition definition = TABLES.get(tableName.toLowerCase(Locale.ROOT));
        if (definition == null) {
            definition = DataAccess.execute(connection -> {
                Map<String, String> columnTypes = new LinkedHashMap<>();
                List<String> primaryKey = new ArrayList<>();
                try (PreparedStatement ps = connection.prepareStatement("SELECT column_name, data_type FROM information_schema.columns"
                        + " WHERE table_schema = current_schema() AND table_name = ? ORDER BY ordinal_position")) {
                    ps.setString(1, tableName.toLowerCase(Locale.ROOT));
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            columnTypes.put(rs.getString(1).toUpperCase(Locale.ROOT), rs.getString(2));
                        }
                    }
                }
                try (PreparedStatement ps = connection.prepareStatement("SELECT a.attname FROM pg_index i JOIN pg_attribute a"
                        + " ON a.attrelid = i.indrelid AND a.attnum = ANY(i.indkey) WHERE i.indisprimary AND i.indrelid = to_regclass(?)")) {
                    ps.setString(1, tableName.toLowerCase(Locale.ROOT));
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            primaryKey.add(rs.getString(1).toUpperCase(Locale.ROOT));
                        }
                    }
                }
                return columnTypes.isEmpty() ? null : new TableDefinition(tableName, columnTypes, primaryKey);
            });
            if (definition == null) {
                throw new DataAccessException("No such table " + tableName, null);
            }
            TABLES.put(tableName.toLowerCase(Locale.ROOT), definition);
        }
        return definition;
    }
}
