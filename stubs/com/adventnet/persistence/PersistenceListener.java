// Stand-in for the maker's persistence framework: a listener, named in the persistence configuration, of the rows each write adds, changes and deletes.
package com.adventnet.persistence;

import java.util.List;

public interface PersistenceListener {

    /** Called in the write's transaction, before it commits; the rows still hold their values as read. */
    void beforeCommit(DataObject dataObject, List<Row> added, List<Row> updated, List<Row> deleted) throws Exception;
}
