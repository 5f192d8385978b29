// Stand-in for the maker's persistence framework: the generator of a sequence's values, one instance per sequence name.
package com.adventnet.db.persistence;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;

public interface SequenceGenerator {

    void init(String name) throws PersistenceException;

    Object nextValue();

    Object setValue(Object value) throws DataAccessException;

    Object getCurrentValue();

    void cleanup() throws PersistenceException;

    void remove() throws PersistenceException;

    void renameTo(String newName) throws PersistenceException;

    int getBatchSize();

    Object getStartValue();

    Object getMaxValue();

    String getName();
}
