// Stand-in for the maker's report-query builder: a SELECT over a reports module's tables, by reports column names.
package com.calvodex.framework.sqlbuilder;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The base table joins every other table of the module (LEFT JOIN on its parent); the columns are
 * the fields asked for (all of the module's when none), labelled with their reports names, or
 * else the aggregates alone.
 */
public class QueryGenerator {

    private final String module;
    private String[] fields = new String[0];
    private final List<AggregateColumn> aggregates = new ArrayList<>();
    private final List<Compare> criteria = new ArrayList<>();

    public QueryGenerator(String module) {
        this.module = module;
    }

    /** Replaces the selected reports columns. */
    public void addFields(String[] fields) {
        this.fields = fields;
    }

    public String[] getFields() {
        return fields;
    }

    public void addAggregateFields(List<AggregateColumn> aggregateColumns) {
        aggregates.addAll(aggregateColumns);
    }

    public void addCriteria(Compare compare) {
        criteria.add(compare);
    }

    public SelectQuery getSelectQuery() throws Exception {
        ModuleDetails details = AQBManager.getInstance().getModuleDetails(module);
        if (details == null) {
            throw new IllegalStateException("Reports module " + module + " is not known");
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(details.baseTable));
        for (Map.Entry<String, TableDetails> table : details.tableDetails.entrySet()) {
            String parent = (String) table.getValue().otherDetails.get("parenttable");
            if (parent != null) {
                String name = (String) table.getValue().otherDetails.get("tableName");
                String key = MetaDataUtil.getTableDefinitionByName(name).getPrimaryKey().getColumnList().get(0);
                String[] parentColumn = {(String) table.getValue().otherDetails.getOrDefault("joinwith", key)};
                query.addJoin(new Join(parent, name, parentColumn, new String[]{key}, Join.LEFT_JOIN));
            }
        }
        for (AggregateColumn aggregate : aggregates) {
            Column column = column(details, aggregate.alias);
            query.addSelectColumn("DISTINCT_COUNT".equals(aggregate.function) ? column.distinctCount() : column.count());
        }
        if (aggregates.isEmpty()) {
            for (Map.Entry<String, TableDetails> table : details.tableDetails.entrySet()) {
                for (Object value : table.getValue().columns.values()) {
                    ColumnDetails column = (ColumnDetails) value;
                    if (fields.length == 0 || Arrays.asList(fields).contains(column.alias)) {
                        Column selected = new Column(table.getKey(), column.name, column.alias);
                        query.addSelectColumn("DATE".equalsIgnoreCase(column.type) ? selected.timestamp() : selected);
                    }
                }
            }
        }
        Criteria where = null;
        for (Compare compare : criteria) {
            Column column = column(details, compare.alias);
            ColumnDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName(details, column.getTableAlias())).getColumnDefinitionByName(column.getColumnName());
            Object value = compare.value;
            if (value != null && definition != null && "bigint".equals(definition.getDataType())) {
                value = Long.valueOf(value.toString());
            }
            Criteria condition = new Criteria(column, value, compare.comparator);
            where = where == null ? condition : where.and(condition);
        }
        query.setCriteria(where);
        return query;
    }

    /** The module's column of the reports name. */
    private static Column column(ModuleDetails details, String alias) {
        for (Map.Entry<String, TableDetails> table : details.tableDetails.entrySet()) {
            ColumnDetails column = (ColumnDetails) table.getValue().columns.get(alias);
            if (column != null) {
                return new Column(table.getKey(), column.name);
            }
        }
        throw new IllegalArgumentException("No column " + alias + " in the reports module");
    }

    private static String tableName(ModuleDetails details, String tableAlias) {
        return (String) details.tableDetails.get(tableAlias).otherDetails.get("tableName");
    }
}
