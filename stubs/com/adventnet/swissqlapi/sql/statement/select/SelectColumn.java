// Stand-in for SwisSQL's select item: its expression as a Vector of parts, and its alias.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class SelectColumn {

    private Vector columnExpression;
    private final String alias;

    SelectColumn(Vector columnExpression, String alias) {
        this.columnExpression = columnExpression;
        this.alias = alias;
    }

    public Vector getColumnExpression() {
        return columnExpression;
    }

    /** Takes the Vector as the new expression; the old one stays as it was. */
    public void setColumnExpression(Vector columnExpression) {
        this.columnExpression = columnExpression;
    }

    /** The SQL of the expression, then " AS alias" if it has one. */
    public String toString() {
        StringBuilder sql = new StringBuilder();
        for (Object part : columnExpression) {
            sql.append(sql.length() == 0 ? "" : " ").append(part);
        }
        return sql.append(alias).toString();
    }
}
