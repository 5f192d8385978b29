// Stand-in for the maker's report-query builder: an aggregate (COUNT, DISTINCT_COUNT) over a reports column.
package com.calvodex.framework.sqlbuilder;

public class AggregateColumn {

    final String alias;
    final String function;

    public AggregateColumn(String alias, String function) {
        this.alias = alias;
        this.function = function;
    }
}
