// Stand-in for the maker's query framework: an UPDATE of one table's rows.
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {

    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    String getTableName();

    /** The UPDATE statement, with its values appended to params. */
    String toSQL(List<Object> params);
}
