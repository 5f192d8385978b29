// Stand-in for the maker's persistence framework: a persistence bean that writes DataObjects.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

public interface Persistence {

    DataObject add(DataObject dataObject) throws DataAccessException;

    /** The rows of the table that match the criteria, read from the database. */
    default DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }
}
