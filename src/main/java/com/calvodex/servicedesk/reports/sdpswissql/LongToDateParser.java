/*
 * Rewrites a parsed SELECT so that each select column wrapping a LONGTODATE call keeps only the
 * call's first argument. It also records which output columns held such calls and the format given
 * for each. preProcess must run before transformQuery, because it creates the two collections the
 * walk fills; callers then read them through the getters, keyed by 1-based column position.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.Hashtable;
import java.util.Vector;

public class LongToDateParser extends QueryTransformer {

    /**
     * 1-based positions of select items holding a LONGTODATE call, in the order found; null until
     * preProcess runs, so an earlier transformQuery would fail on add.
     */
    private Vector dateColumnIndex;
    /**
     * Maps a 1-based column position to its unquoted format; a call without a second argument gets
     * no entry.
     */
    private Hashtable dateColumnFormat;
    private final static String LONGTODATE="LONGTODATE";
	
	public LongToDateParser(SelectQueryStatement selectStatement) {
		super(selectStatement);
	}
	
	@Override
	public void preProcess(){
		dateColumnIndex = new Vector();
		dateColumnFormat = new Hashtable();
	}
	
	public Vector getDateColumnIndex() {
		return dateColumnIndex;
	}

	public Hashtable getDateColumnFormat(){
		return dateColumnFormat;
	}
	
	@Override
	public void transformQuery(SelectStatement selectStatement){
		if(selectStatement!=null){
			Vector selectItemList = selectStatement.getSelectItemList();
			for(int i=0;i<selectItemList.size();i++){
				Object object = selectItemList.get(i);
				if(object instanceof SelectColumn){
					SelectColumn selectColumn = (SelectColumn)object;
					Vector selectColumnExp = selectColumn.getColumnExpression();
					for(Object selectColumnExpObject : selectColumnExp){
						if(selectColumnExpObject instanceof FunctionCalls){
							FunctionCalls functionCalls = (FunctionCalls)selectColumnExpObject;
							TableColumn functionNameColumn = functionCalls.getFunctionName();
							String functionName = functionNameColumn.getColumnName();
							if (functionName != null && functionName.equalsIgnoreCase(LONGTODATE)) {
								// For SELECT name, LONGTODATE(created, 'dd-MM-yyyy') the call is
								// recorded at 2, the format is stored after removeQuotes, and the
								// column expression becomes just created.
								dateColumnIndex.add(i+1);
								if(functionCalls.getFunctionArguments().size()>1){
							    	String dateFormat = getArgtoString(functionCalls.getFunctionArguments().get(1));
							    	if(dateFormat!=null){
							    		dateColumnFormat.put(i+1, removeQuotes(dateFormat));
							    	}
							    	if(functionCalls.getFunctionArguments().get(0) instanceof Vector){
							    		selectColumn.setColumnExpression((Vector)functionCalls.getFunctionArguments().get(0));
							    	}else{
							    		Vector tempVector = new Vector();
							    		tempVector.add(functionCalls.getFunctionArguments().get(0));
							    		selectColumn.setColumnExpression(tempVector);
							    	}
							    }else{
							    	// With a single argument, the whole argument list becomes the
							    	// expression and no format is stored.
							    	selectColumn.setColumnExpression(functionCalls.getFunctionArguments());
							    }
							}
						}else{
							// Expression parts that are not function calls, like non-column select
							// items, go to the inherited transformQuery(Object) overload.
							transformQuery(selectColumnExpObject);
						}
					}
				}else{
					transformQuery(object);
				}
			}
		}
	}
	
	/**
	 * Returns the column name of the first TableColumn in a SelectColumn argument; any other
	 * argument type yields null, so no format entry is stored.
	 */
	private String getArgtoString(Object arg){
		if(arg instanceof SelectColumn){
			SelectColumn selectColumn = (SelectColumn)arg;
			TableColumn selectTableColumn = (TableColumn)selectColumn.getColumnExpression().get(0);
			return selectTableColumn.getColumnName();
		}
		return null;
	}

}
