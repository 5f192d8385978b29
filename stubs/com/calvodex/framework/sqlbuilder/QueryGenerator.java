// Stand-in for the maker's report-query builder: a SELECT over a reports module's tables, by reports column names.
package com.calvodex.framework.sqlbuilder;

import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.List;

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

    public SelectQuery getSelectQuery() {
        throw new IllegalStateException("Reports module " + module + " is not known");
    }
}
