// Stand-in for the maker's persistence framework: resolves a column of XML data to a value of a referred table's row.
package com.adventnet.persistence.xml;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class SQLDynamicValueHandler {

    private static final List<String> COMPARATORS = Arrays.asList("EQUAL", "NOT_EQUAL", "LIKE", "NOT_LIKE", "GREATER_EQUAL", "GREATER_THAN", "LESS_EQUAL", "LESS_THAN", "IN", "NOT_IN");

    private DataObject dataObject;

    public SQLDynamicValueHandler() {
    }

    void setDataObject(DataObject dataObject) {
        this.dataObject = dataObject;
    }

    /** The DataObject being loaded from the XML data, its rows not stored yet. */
    protected DataObject get() {
        return dataObject;
    }

    /** The referred-column of the first referred-table row whose criteria-column matches the value by the criteria-comparator. */
    public Object getColumnValue(String tableName, String columnName, Properties configuredDHVP, String xmlAttribute) throws DynamicValueHandlingException {
        String table = configuredDHVP.getProperty("referred-table");
        String comparator = configuredDHVP.getProperty("criteria-comparator", "EQUAL").toUpperCase(Locale.ROOT);
        Criteria criteria = new Criteria(Column.getColumn(table, configuredDHVP.getProperty("criteria-column")), xmlAttribute, Math.max(0, COMPARATORS.indexOf(comparator)), false);
        try {
            DataObject rows = dataObject != null && dataObject.getRow(table, criteria) != null ? dataObject : DataAccess.get(table, criteria);
            return rows.getValue(table, configuredDHVP.getProperty("referred-column"), criteria);
        } catch (Exception e) {
            throw new DynamicValueHandlingException("No value for " + columnName + " of " + tableName + ": " + e.getMessage());
        }
    }
}
