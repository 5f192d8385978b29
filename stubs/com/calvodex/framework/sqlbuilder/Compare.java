// Stand-in for the maker's report-query builder: a condition on a reports column, with a Criteria comparator code.
package com.calvodex.framework.sqlbuilder;

public class Compare {

    final String alias;
    final Object value;
    final int comparator;

    public Compare(String alias, Object value, int comparator) {
        this.alias = alias;
        this.value = value;
        this.comparator = comparator;
    }
}
