// Stand-in for the maker's query framework: a column whose values come from a sub-query.
package com.adventnet.ds.query;

public class DerivedColumn extends Column {

    DerivedColumn(String columnAlias) {
        super(null, columnAlias);
    }
}
