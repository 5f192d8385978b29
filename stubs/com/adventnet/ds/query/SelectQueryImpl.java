// Stand-in for the maker's query framework: builds the SELECT of a query; "*" (of a table, or with none of the query's table) or no columns select every column from the table metadata.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public List<Column> getSelectColumns() {
        return new ArrayList<>(selectColumns);
    }

    public void removeSelectColumn(Column column) {
        selectColumns.remove(column);
    }

    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(table);
        joins.forEach(join -> tables.add(Table.getTable(join.referencedTable)));
        return tables;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public String toSQL(List<Object> params, List<Column> columns) throws Exception {
        List<Column> requested = new ArrayList<>(selectColumns);
        if (requested.isEmpty()) {
            requested.add(new Column(table.getTableName(), "*"));
            for (Join join : joins) {
                requested.add(new Column(join.referencedTable, "*"));
            }
        }
        for (Column column : requested) {
            if ("*".equals(column.getColumnName())) {
                String tableName = column.getTableAlias() != null ? column.getTableAlias() : table.getTableName(); // (null, "*"): the query's table
                for (String name : MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames()) {
                    columns.add(new Column(tableName, name));
                }
            } else {
                columns.add(column);
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i).toSelectSQL());
        }
        sql.append(" FROM ").append(table.getTableName());
        for (Join join : joins) {
            sql.append(join.joinType == Join.INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ").append(join.referencedTable).append(" ON ");
            for (int i = 0; i < join.baseColumns.length; i++) {
                sql.append(i == 0 ? "" : " AND ").append(join.baseTable).append('.').append(join.baseColumns[i])
                        .append(" = ").append(join.referencedTable).append('.').append(join.referencedColumns[i]);
            }
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            SortColumn sort = sortColumns.get(i);
            sql.append(i == 0 ? " ORDER BY " : ", ").append(sort.column).append(sort.ascending ? " ASC" : " DESC");
        }
        if (range != null) {
            sql.append(" LIMIT ").append(range.numOfObjects).append(" OFFSET ").append(Math.max(range.startIndex - 1, 0));
        }
        return sql.toString();
    }
}
