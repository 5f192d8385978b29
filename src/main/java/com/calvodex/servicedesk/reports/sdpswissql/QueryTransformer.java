package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;

import java.util.Vector;

/**
 * Rewrites a parsed report query in place: transform() prepares the transformer, then hands it the
 * query's SELECT; the parts a subclass does not handle are walked by transformQuery(Object).
 */
public abstract class QueryTransformer {

    private final SelectQueryStatement selectQueryStatement;

    protected QueryTransformer(SelectQueryStatement selectQueryStatement) {
        this.selectQueryStatement = selectQueryStatement;
    }

    public void transform() {
        preProcess();
        transformQuery(selectQueryStatement.getSelectStatement());
    }

    public abstract void preProcess();

    public abstract void transformQuery(SelectStatement selectStatement);

    /** Walks the elements of a Vector and the expression of a SelectColumn; other parts are left as they are. */
    public void transformQuery(Object object) {
        if (object instanceof Vector) {
            for (Object element : (Vector) object) {
                transformQuery(element);
            }
        } else if (object instanceof SelectColumn) {
            transformQuery((Object) ((SelectColumn) object).getColumnExpression());
        }
    }

    /** The text without the single or double quotes around it. */
    protected String removeQuotes(String text) {
        if (text.length() >= 2 && (text.startsWith("'") && text.endsWith("'") || text.startsWith("\"") && text.endsWith("\""))) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }
}
