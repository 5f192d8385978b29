// Stand-in for the maker's report-query builder: one table of a reports module, its columns by alias and its other details.
package com.calvodex.framework.sqlbuilder;

import java.util.HashMap;
import java.util.Map;

public class TableDetails {
    public Map otherDetails = new HashMap();
    public Map columns;
    public boolean isMultiSelectTable;
    public Boolean hugeDataDump;
    public boolean isUniquePK;
    public String createdTime;
}
