// Stand-in for SwisSQL's function call: its name and its arguments, each a SelectColumn.
package com.adventnet.swissqlapi.sql.functions;

import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.Vector;

public class FunctionCalls {

    private final TableColumn functionName;
    private final Vector functionArguments;

    public FunctionCalls(TableColumn functionName, Vector functionArguments) {
        this.functionName = functionName;
        this.functionArguments = functionArguments;
    }

    public TableColumn getFunctionName() {
        return functionName;
    }

    public Vector getFunctionArguments() {
        return functionArguments;
    }

    public String toString() {
        StringBuilder sql = new StringBuilder(functionName.getColumnName()).append('(');
        for (int i = 0; i < functionArguments.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(functionArguments.get(i));
        }
        return sql.append(')').toString();
    }
}
