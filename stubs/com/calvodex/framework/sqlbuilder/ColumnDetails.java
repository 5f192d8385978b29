// Stand-in for the maker's report-query builder: a database column and the name it has in the reports.
package com.calvodex.framework.sqlbuilder;

public class ColumnDetails {
    public String name;
    public String alias;
}
