// Stand-in for the maker's query framework: a column whose values come from a sub-query.
package com.adventnet.ds.query;

public class DerivedColumn extends Column {

    final SelectQuery subQuery;

    DerivedColumn(String columnAlias) {
        this(columnAlias, null);
    }

    /** The values of the sub-query's column, e.g. as the values of an IN criteria. */
    public DerivedColumn(String columnAlias, SelectQuery subQuery) {
        super(null, columnAlias);
        this.subQuery = subQuery;
    }
}
