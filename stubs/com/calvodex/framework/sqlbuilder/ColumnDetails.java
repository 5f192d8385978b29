// Stand-in for the maker's report-query builder: a database column, the name it has in the reports and its reports type ("DATE" for epoch milliseconds).
package com.calvodex.framework.sqlbuilder;

public class ColumnDetails {
    public String name;
    public String alias;
    public String type;
}
