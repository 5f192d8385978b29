// Stand-in for the maker's persistence framework: an in-memory set of rows per table, with the rows added, changed and deleted since it was read.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

public interface DataObject extends Cloneable {

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    /** Updates the row by the primary key it holds, without reading it first. */
    void updateBlindly(Row row) throws DataAccessException;

    boolean isEmpty();

    boolean containsTable(String tableName);

    int size(String tableName);

    List<String> getTableNames();

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Iterator getRows(String tableName) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    /** The values of one column over the table's rows. */
    Iterator get(String tableName, String columnName) throws DataAccessException;

    Object clone();
}
