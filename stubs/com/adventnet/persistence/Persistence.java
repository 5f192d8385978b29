// Stand-in for the maker's persistence framework: a persistence bean that writes DataObjects.
package com.adventnet.persistence;

public interface Persistence {

    DataObject add(DataObject dataObject) throws DataAccessException;
}
