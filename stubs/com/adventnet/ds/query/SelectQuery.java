// Stand-in for the maker's query framework: a SELECT over a base table, its joins, criteria, sort and range.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

    void addSelectColumn(Column column);

    /** A copy of the selected columns. */
    List<Column> getSelectColumns();

    void removeSelectColumn(Column column);

    /** The base table and the joined ones. */
    List<Table> getTableList();

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void setRange(Range range);

    /** The SELECT statement, with its values appended to params; columns gets the column of each result position. */
    String toSQL(List<Object> params, List<Column> columns) throws Exception;
}
