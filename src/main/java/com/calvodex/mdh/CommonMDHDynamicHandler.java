/*
 * Resolves dynamic column values while XML data is loaded. The referred table, referred column,
 * criteria column and comparator are read from the configured properties, and a Criteria is built
 * that matches the XML attribute value. The referred column's value is then looked up. A name
 * lookup for "IT Helpdesk" outside migration first tries the cached HelpDeskDetails data. During
 * helpdesk creation or migration, MDH tables are searched first in the data from get() and then in
 * the database. All other cases go to the base SQL handler. The helpdesk ID found on the thread at
 * entry is put back afterwards.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.DynamicValueHandlingException;
import com.adventnet.persistence.xml.SQLDynamicValueHandler;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.Properties;

public class CommonMDHDynamicHandler extends SQLDynamicValueHandler {

    /**
     * Static, so each new handler overwrites the flag for every instance with the migration state
     * read from MDHSettings.
     */
    private static boolean isMigrationOperation = false;

    public CommonMDHDynamicHandler(){ isMigrationOperation = MDHSettings.getInstance().isMigrationOperationInvoked(); }
    
    @Override
    public Object getColumnValue(String tableName,String columnName,Properties configuredDHVP, String xmlAttribute) throws DynamicValueHandlingException {
        Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
        try {
            if(configuredDHVP == null) {
                return null;
            }

            // During migration on an MDH setup with no helpdesk on the thread, the default
            // helpdesk is set so the lookups below run under it; the finally block restores null.
            if(isMigrationOperation && MDHSettings.getInstance().isMDHSetup() && currentHelpdeskID == null) {
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            }

            if(isMigrationOperation && MDHSettings.getInstance().isMDHSetup() && currentHelpdeskID == null) {
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            }

            String masterTableName = configuredDHVP.getProperty("referred-table");
            // This shortcut applies only to the HelpDeskDetails NAME lookup of "IT Helpdesk"
            // outside migration. On a cache miss, control falls through to the checks below.
            if("HelpDeskDetails".equalsIgnoreCase(masterTableName) && "NAME".equalsIgnoreCase(configuredDHVP.getProperty("criteria-column")) && "IT Helpdesk".equalsIgnoreCase(xmlAttribute) && !isMigrationOperation) {
                String masterColumnName =  configuredDHVP.getProperty("referred-column");
                Criteria cri = getDVHCriteria(tableName, columnName, configuredDHVP, xmlAttribute);
                Object result = null;
                DataObject dObj = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
                if(dObj != null && dObj.containsTable("HelpDeskDetails")) {
                    result = dObj.getValue(masterTableName,masterColumnName,cri);
                    if(result != null) {
                        return result;
                    }
                }
            }

            if ((MDHSettings.getInstance().isHelpDeskCreationInProcess()||isMigrationOperation) && MDHSettings.getInstance().isMDHTable(masterTableName)) { //Proceed execution forward if the table is a MDH table

                // Values for these two EntityCategoryConfig columns are suffixed with a helpdesk
                // ID before matching, for example "Tbl" under helpdesk 5 becomes "Tbl_5".
                // Migration uses the thread's helpdesk and creation uses the new helpdesk's ID.
                if("EntityCategoryConfig".equals(tableName) && ("CURRENT_TABLE".equals(columnName) || "CURRENT_MULTISELECT_TABLE".equals(columnName))){
                    if(isMigrationOperation){
                        xmlAttribute= xmlAttribute + "_" + MDHThreadLocal.getHelpdesk();
                    }
                    else{
                        xmlAttribute= xmlAttribute + "_" + MDHSettings.getInstance().getNewHelpDeskId();
                    }
                }
                String masterColumnName =  configuredDHVP.getProperty("referred-column");
                Criteria cri = getDVHCriteria(tableName, columnName, configuredDHVP, xmlAttribute);
                Object result = null;
                // Rows already held in the DataObject from get() are searched before the database
                // is queried.
                DataObject dObj = get();
                if(dObj != null) {
                    result = dObj.getValue(masterTableName,masterColumnName,cri);
                    if(result != null) {
                        return result;
                    }
                }
                // Falls back to a persistence query on the referred table. The first matching
                // row's referred column is cast to Long, and the result stays null when no row
                // matches.
                dObj = PersistenceUtil.getPurePersistenceLite().get(masterTableName,cri);
                if(dObj.containsTable(masterTableName)){
                    result =  (Long)dObj.getFirstRow(masterTableName).get(masterColumnName);
                }
                return result;
            } else {
                // Non-MDH tables, and MDH tables outside creation or migration, use the standard
                // SQL lookup.
                return super.getColumnValue(tableName, columnName, configuredDHVP, xmlAttribute);
            }

        } catch(Exception e) {
          // Every failure, including a missing comparator, is rethrown as
          // DynamicValueHandlingException with one fixed message, and the cause is only printed.
          e.printStackTrace();
          throw new DynamicValueHandlingException("Error occured while Loading the patterns");
        }
        finally {
            MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
        }
    }
    
    /*
     *  To get the Criterion for configuring in DVH table
     */
    private Criteria getDVHCriteria(String tableName, String columnName, Properties configuredDHVP, String xmlAttribute) throws DynamicValueHandlingException {
        String masterTableName = configuredDHVP.getProperty("referred-table");
        String comparator      = configuredDHVP.getProperty("criteria-comparator");
        // A null or empty comparator cannot form a criterion, so the lookup fails with an
        // exception that names the column and table.
        if(!"".equals(comparator) && comparator!= null ){
            String criteriaColumn = configuredDHVP.getProperty("criteria-column");
            int comparatorCode = getIntValueForComparator(comparator);  
            // The final false is passed as Criteria's fourth argument, after the comparator code.
            return new Criteria(Column.getColumn(masterTableName, criteriaColumn),xmlAttribute,comparatorCode,false);
        }
        else{
            throw new DynamicValueHandlingException("Comparator not configured, unable to generate Dynamic values for " + columnName + " in table " + tableName);
        } 
    }
    
    /*
     *  To get the Comparator value as Integer
     */
    private int getIntValueForComparator(String comparator) {
        // Matching ignores case, so "like" maps to LIKE; any unrecognised name falls through to
        // EQUAL.
        comparator = comparator.toUpperCase();
        if (comparator.equals("EQUAL")) {
            return QueryConstants.EQUAL;
        } else if (comparator.equals("NOT_EQUAL")) {
            return QueryConstants.NOT_EQUAL;
        } else if (comparator.equals("LIKE")) {
            return QueryConstants.LIKE;
        } else if (comparator.equals("NOT_LIKE")) {
            return QueryConstants.NOT_LIKE;
        } else if (comparator.equals("GREATER_EQUAL")) {
            return QueryConstants.GREATER_EQUAL;
        } else if (comparator.equals("GREATER_THAN")) {
            return QueryConstants.GREATER_THAN;
        } else if (comparator.equals("LESS_EQUAL")) {
            return QueryConstants.LESS_EQUAL;
        } else if (comparator.equals("LESS_THAN")) {
            return QueryConstants.LESS_THAN;
        } else if (comparator.equals("IN")) {
            return QueryConstants.IN;
        } else if (comparator.equals("NOT_IN")) {
            return QueryConstants.NOT_IN;
        }
        return QueryConstants.EQUAL;
    }
}
