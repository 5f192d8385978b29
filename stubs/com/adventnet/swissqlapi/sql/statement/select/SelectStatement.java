// Stand-in for SwisSQL's SELECT clause: the select items, each a SelectColumn, or SQL text for "*".
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.functions.FunctionCalls;

import java.util.List;
import java.util.Vector;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.SelectItem;

public class SelectStatement {

    private final Vector selectItemList = new Vector();

    SelectStatement(List<SelectItem<?>> items) {
        for (SelectItem<?> item : items) {
            Expression expression = item.getExpression();
            selectItemList.add(expression instanceof AllColumns ? item.toString()
                    : new SelectColumn(expression(expression), item.getAlias() == null ? "" : item.getAlias().toString()));
        }
    }

    public Vector getSelectItemList() {
        return selectItemList;
    }

    /** An expression as SwisSQL holds it: a TableColumn for a column or a text literal, FunctionCalls for a plain call, else its SQL text. */
    static Vector expression(Expression expression) {
        Object part = expression.toString();
        if (expression instanceof Column || expression instanceof StringValue) {
            part = new TableColumn(expression.toString());
        } else if (expression instanceof Function) {
            Function function = (Function) expression;
            Vector arguments = new Vector();
            if (function.getParameters() != null) {
                for (Object argument : function.getParameters()) {
                    arguments.add(new SelectColumn(expression((Expression) argument), ""));
                }
            }
            FunctionCalls call = new FunctionCalls(new TableColumn(function.getName()), arguments);
            if (call.toString().equals(function.toString())) { // DISTINCT, ORDER BY and the like stay text
                part = call;
            }
        }
        Vector parts = new Vector();
        parts.add(part);
        return parts;
    }
}
