// Stand-in for SwisSQL's parsed SELECT query, parsed with JSqlParser; it prints the SQL with its current select list.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

public class SelectQueryStatement {

    private final PlainSelect plainSelect;
    private final SelectStatement selectStatement;

    public SelectQueryStatement(String sql) throws JSQLParserException {
        plainSelect = (PlainSelect) CCJSqlParserUtil.parse(sql);
        selectStatement = new SelectStatement(plainSelect.getSelectItems());
    }

    public SelectStatement getSelectStatement() {
        return selectStatement;
    }

    /** The SQL, its select list written from the select items as they stand now. */
    public String toString() {
        List<SelectItem<?>> items = new ArrayList<>();
        for (Object item : selectStatement.getSelectItemList()) {
            items.add(new SelectItem<>(new Column(item.toString())));
        }
        plainSelect.setSelectItems(items);
        return plainSelect.toString();
    }
}
