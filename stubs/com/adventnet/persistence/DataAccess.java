// Stand-in for the maker's persistence framework: reads and writes DataObjects over JDBC, in the thread's transaction when there is one, telling the configured listeners of each write.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

public class DataAccess {

    private static final TransactionManagerImpl TRANSACTION_MANAGER = new TransactionManagerImpl();
    private static final Map<String, SequenceGenerator> GENERATORS = new ConcurrentHashMap<>();
    private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());
    private static List<PersistenceListener> listeners;

    /** Work on a JDBC connection that the caller must not close. */
    public interface SQLWork<T> {
        T run(Connection connection) throws Exception;
    }

    public static TransactionManager getTransactionManager() {
        return TRANSACTION_MANAGER;
    }

    /** The same transactions, as the application begins and ends them. */
    public static javax.transaction.UserTransaction getUserTransaction() {
        return TRANSACTION_MANAGER;
    }

    /** Runs the work in the thread's transaction, or else in a transaction of its own. */
    public static <T> T execute(SQLWork<T> work) throws DataAccessException {
        try {
            TransactionManagerImpl.JdbcTransaction tx = TRANSACTION_MANAGER.current();
            if (tx != null) {
                return work.run(tx.connection);
            }
            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                connection.setAutoCommit(false);
                try {
                    T result = work.run(connection);
                    connection.commit();
                    return result;
                } catch (Exception e) {
                    connection.rollback();
                    throw e;
                }
            }
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** The next value of the named sequence, from the generator class that the persistence configuration names. */
    static Object nextValue(String generatorName) {
        SequenceGenerator generator = GENERATORS.computeIfAbsent(generatorName, name -> {
            try {
                SequenceGenerator created = (SequenceGenerator) Class.forName(PersistenceInitializer.getConfigurationValue("SequenceGenerator"))
                        .getDeclaredConstructor().newInstance();
                created.init(name);
                return created;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start the sequence generator " + name, e);
            }
        });
        return generator.nextValue();
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.setCriteria(criteria);
        return get(query);
    }

    /** Runs the query; each result row gives one row per table it selects from, each stored row once. */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        return execute(connection -> {
            List<Object> params = new ArrayList<>();
            List<Column> columns = new ArrayList<>();
            String sql = query.toSQL(params, columns);
            WritableDataObject result = new WritableDataObject();
            Set<List<Object>> seen = new HashSet<>();
            try (PreparedStatement ps = prepare(connection, sql, params); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Map<String, Object>> tableValues = new LinkedHashMap<>();
                    for (int i = 0; i < columns.size(); i++) {
                        tableValues.computeIfAbsent(columns.get(i).getTableAlias(), t -> new LinkedHashMap<>())
                                .put(columns.get(i).getColumnName().toUpperCase(Locale.ROOT), rs.getObject(i + 1));
                    }
                    for (Map.Entry<String, Map<String, Object>> entry : tableValues.entrySet()) {
                        Map<String, Object> values = entry.getValue();
                        if (values.values().stream().allMatch(v -> v == null)) {
                            continue;
                        }
                        List<Object> identity = new ArrayList<>();
                        identity.add(entry.getKey().toLowerCase(Locale.ROOT));
                        List<String> pk = primaryKey(entry.getKey());
                        if (pk.isEmpty() || !values.keySet().containsAll(pk)) {
                            identity.addAll(values.values());
                        } else {
                            pk.forEach(c -> identity.add(values.get(c)));
                        }
                        if (seen.add(identity)) {
                            result.addRow(new Row(entry.getKey(), values));
                        }
                    }
                }
            }
            return result;
        });
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return update(dataObject);
    }

    /** Inserts the added rows, updates the changed ones and deletes the deleted ones, in one transaction, telling the listeners. */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return update(dataObject, true);
    }

    /**
     * Writes the DataObject in the thread's transaction, or in one begun for it; before that one
     * commits, each listener of the persistence configuration sees the rows added, changed and
     * deleted. A listener's failure is logged and the write stands.
     */
    public static DataObject update(DataObject dataObject, boolean notifyListeners) throws DataAccessException {
        WritableDataObject data = (WritableDataObject) dataObject;
        data.collectChangedRows();
        boolean own = TRANSACTION_MANAGER.current() == null;
        try {
            if (own) {
                TRANSACTION_MANAGER.begin();
            }
            write(data);
            List<Row> updated = new ArrayList<>();
            data.updatedRows.stream().filter(row -> !row.changedColumns.isEmpty()).forEach(updated::add);
            if (notifyListeners && !(data.addedRows.isEmpty() && updated.isEmpty() && data.deletedRows.isEmpty())) {
                for (PersistenceListener listener : listeners()) {
                    try {
                        listener.beforeCommit(data, new ArrayList<>(data.addedRows), updated, new ArrayList<>(data.deletedRows));
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Persistence listener " + listener.getClass().getName() + " failed", e);
                    }
                }
            }
            if (own) {
                TRANSACTION_MANAGER.commit();
            }
        } catch (DataAccessException e) {
            rollback(own);
            throw e;
        } catch (Exception e) {
            rollback(own);
            throw new DataAccessException(e.getMessage(), e);
        }
        data.markStored();
        return data;
    }

    private static void rollback(boolean own) {
        if (own && TRANSACTION_MANAGER.current() != null) {
            try {
                TRANSACTION_MANAGER.rollback();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Rollback failed", e);
            }
        }
    }

    /** The listeners that the persistence configuration names (PersistenceListeners, comma-separated). */
    private static synchronized List<PersistenceListener> listeners() throws ReflectiveOperationException {
        if (listeners == null) {
            List<PersistenceListener> named = new ArrayList<>();
            String names = PersistenceInitializer.getConfigurationValue("PersistenceListeners");
            for (String name : names == null ? new String[0] : names.split(",")) {
                if (!name.isBlank()) {
                    named.add((PersistenceListener) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
                }
            }
            listeners = named;
        }
        return listeners;
    }

    private static void write(WritableDataObject data) throws DataAccessException {
        Set<String> tables = new HashSet<>();
        execute(connection -> {
            for (Row row : data.addedRows) {
                if (row.getTableDefinition() != null) {
                    row.getTableDefinition().getPrimaryKey().getColumnList().forEach(row::get);
                }
                List<Object> params = new ArrayList<>(row.values.values());
                String columns = String.join(", ", row.values.keySet());
                String marks = String.join(", ", Collections.nCopies(params.size(), "?"));
                executeUpdate(connection, "INSERT INTO " + row.getTableName() + " (" + columns + ") VALUES (" + marks + ")", params);
                tables.add(row.getTableName());
            }
            for (Row row : data.updatedRows) {
                List<Object> params = new ArrayList<>();
                List<String> sets = new ArrayList<>();
                for (String column : row.changedColumns) {
                    sets.add(column + " = ?");
                    params.add(row.values.get(column));
                }
                if (!sets.isEmpty()) {
                    executeUpdate(connection, "UPDATE " + row.getTableName() + " SET " + String.join(", ", sets) + " WHERE " + keyCondition(row, params), params);
                    tables.add(row.getTableName());
                }
            }
            for (Row row : data.deletedRows) {
                List<Object> params = new ArrayList<>();
                executeUpdate(connection, "DELETE FROM " + row.getTableName() + " WHERE " + keyCondition(row, params), params);
                tables.add(row.getTableName());
            }
            return null;
        });
        tables.forEach(CacheManager.getCacheRepository()::tableChanged);
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(params);
        int count = execute(connection -> executeUpdate(connection, sql, params));
        CacheManager.getCacheRepository().tableChanged(query.getTableName());
        return count;
    }

    /** Deletes the rows of the criteria's table that match it. */
    public static int delete(Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + criteria.getTableName() + " WHERE " + criteria.toSQL(params);
        int count = execute(connection -> executeUpdate(connection, sql, params));
        CacheManager.getCacheRepository().tableChanged(criteria.getTableName());
        return count;
    }

    private static List<String> primaryKey(String tableName) throws DataAccessException {
        return MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList();
    }

    private static String keyCondition(Row row, List<Object> params) throws DataAccessException {
        TableDefinition definition = row.getTableDefinition();
        if (definition == null || definition.getPrimaryKey().getColumnList().isEmpty()) {
            throw new DataAccessException("Table " + row.getTableName() + " has no primary key");
        }
        List<String> conditions = new ArrayList<>();
        for (String column : definition.getPrimaryKey().getColumnList()) {
            conditions.add(column + " = ?");
            params.add(row.originalValues.get(column));
        }
        return String.join(" AND ", conditions);
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws Exception {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    private static int executeUpdate(Connection connection, String sql, List<Object> params) throws Exception {
        try (PreparedStatement ps = prepare(connection, sql, params)) {
            return ps.executeUpdate();
        }
    }
}
