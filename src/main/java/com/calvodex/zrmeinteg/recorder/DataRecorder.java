/*
 * Turns committed row changes in the service desk schema into pending-sync rows for integrated
 * reporting modules. recordModifiedZRData is the entry point: it sends update batches to
 * addToNotificationRecord and removed rows to recordDeletedRecords, once for the current helpdesk
 * or once for every helpdesk when the thread's helpdesk ID is negative. Record changes become
 * PendingUploadRecords or PendingUniquePKModuleRecords rows, while renamed lookup values become
 * PendingStaticDataRecords or PendingStaticIDRecords rows. The sync side reads these back through
 * getAddedAndModifiedRecords, subQueryPendingStaticIDRecords and updateModifiedConfigRecords.
 * Lookup tables come from XML files, cached per helpdesk ID on first use, and getInstance must run
 * first because it sets the shared collaborators.
 */
package com.calvodex.zrmeinteg.recorder;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.sdputils.APIBasedModuleManager;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.io.File;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.transaction.Status;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Process-wide singleton. columnDetails and configList are static, while customTable and
 * pickListMap are instance fields; because getInstance hands out one instance, all four behave as
 * shared caches keyed by helpdesk ID.
 */
public class DataRecorder
{
    /**
     * Written to OPERATIONID for updates and deletes; getAddedAndModifiedRecords filters on
     * ZRMEHandlerConstant's operation constants, not on these fields.
     */
    private static final Long OPERATION_UPDATE = 2L;
    private static final Long OPERATION_DELETE = 3L;
    /**
     * Set once in getInstance; the three statics after it are filled in the same block before the
     * instance is created.
     */
    private static DataRecorder zrDataRecorder = null;
    private static AQBManager aqb = null;
    private static ZRMEFrameWorkHandler zrHandler = null;
    
    /**
     * checkTableToIgnoreZR lowercases each table name before the lookup, so only lowercase entries
     * in this set can match.
     */
    private static HashSet ignoredTables = null; 
    
    /**
     * Helpdesk ID to a map of column alias to related alias, filled lazily by
     * getRelationshipHierarchy from the config-records XML.
     */
    private static Map<Long, HashMap> columnDetails = new HashMap<Long, HashMap>();
    /**
     * Helpdesk ID to the list of config table names; resetObjectOfConfigList edits the cached list
     * in place, so its changes last until the process restarts.
     */
    private static Map<Long, List> configList = new HashMap<Long, List>();
    /**
     * Helpdesk ID to a map with keys "configTable" (table name to list of entity names) and
     * "recordTable" (list of table names), built by getCustomConfigurationTables.
     */
    private Map<Long, HashMap> customTable = new HashMap<Long, HashMap>();
    
    
    private TableModeler tableModeler = null;
    /**
     * Helpdesk ID to a map of picklist table name to the column whose value identifies the field,
     * built by getPickListDetails.
     */
    private Map<Long, Map> pickListMap = new HashMap<Long, Map>();
    
    /**
     * Message fragments that mark a SQLException as a rolled-back transaction or a closed
     * connection; such errors are logged instead of stopping uploads or being rethrown.
     */
    private static final String ROLLBACK_ISSUE = "cannot getConnection when the Txn Status is STATUS_MARKED_ROLLBACK Exception occurred during get connection from datasource";
    private static final String CONNECTION_CLOSED = "The connection is closed";
    
    private APIBasedModuleManager apiManager = null;
    
    
    
    /**
     * Takes only the modeler and API manager singletons; zrHandler and aqb are not yet set when
     * this runs.
     */
    public DataRecorder() throws Exception 
    {
        tableModeler = TableModeler.getInstance();
        apiManager = APIBasedModuleManager.getInstance();
    }

    /**
     * zrHandler, aqb and ignoredTables are assigned only here, before the instance is handed out.
     * The constructor must not use them, and every other method relies on getInstance having been
     * called first.
     */
    public static synchronized DataRecorder getInstance() throws Exception
    {
        if(zrDataRecorder == null)
        {
            zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            aqb = AQBManager.getInstance();
            ignoredTables = zrHandler.getIgnoreTableList();
            zrDataRecorder = new DataRecorder();
        }
        return zrDataRecorder;
    }
    
    /**
     * Handles one batch of updated rows in two passes per table. The first pass applies only to
     * tables named in the API-module config XML and records renamed option or picklist values. The
     * second pass checks every enabled integrated module: a change in its base table queues the
     * changed records, a change in a config table queues old-to-new value renames, and a change in
     * any other joined table queues the base records that join to the changed row. No exception
     * leaves this method.
     */
    public void addToNotificationRecord(DataObject addedObj)
    {                
        try
        {   
            // Each loader returns the cached structure for the current helpdesk, so the same batch
            // must be processed under one helpdesk ID.
            HashMap customConfigTable = getCustomConfigurationTables();
            Map configTable = (Map)customConfigTable.get("configTable");
            List<String> tableList = addedObj.getTableNames();
            List getConfiList = getConfigurationTables();
            for(int t = 0 ; t < tableList.size(); t++)
            {
                // A CustomModuleInstance row goes on only when its entity is a custom
                // configuration, its primary "name" field maps to the TITLE column, and TITLE
                // changed from a non-null original. For example, TITLE "A" edited to "B" passes,
                // while a first-time TITLE (original null) or an unchanged TITLE skips the whole
                // table, both passes included.
                if(tableList.get(t).equals("CustomModuleInstance")) 
                {              
                    Row row = addedObj.getRow(tableList.get(t));
                    boolean isCustomConfiguration = zrHandler.isCustomConfiguration(row.getLong("ENTITY_ID"));  
                    if(!isCustomConfiguration)
                    {
                        continue;
                    }
                    String primaryFieldColumn = zrHandler.getColumnNameByEntity(zrHandler.getApiName(row.getLong("ENTITY_ID")),"name");
                    if(!"TITLE".equals(primaryFieldColumn) || (isCustomConfiguration && (row.get("TITLE").equals(row.getOriginalValue("TITLE")) || row.getOriginalValue("TITLE") == null)))
                    {
                        continue;
                    }
                }
                // Only tables listed as configTable in APIBasedModulesRecordTable.xml enter the
                // first pass.
                if(configTable.containsKey(tableList.get(t)))
                {
                    Row row = addedObj.getRow(tableList.get(t));
                    String tableName = null;
                    String fieldName = null;
                    String displayName = null;
                    Long picklistId = null;
                    long fieldId = 0;
                    List entityNames = (List)configTable.get(tableList.get(t));
                    // Option tables for custom fields. A row is recorded only when FIELD_ID is set
                    // and VALUE changed from a non-null original, so newly created options produce
                    // nothing.
                    if(entityNames.contains("cm_option"))
                    {
                        if(row.get("FIELD_ID") != null)
                        {
                            String value = row.getString("VALUE");
                            if(!value.equals(row.getOriginalValue("VALUE")) && row.getOriginalValue("VALUE") != null)
                            {
                                fieldId = row.getLong("FIELD_ID");
                                tableName = row.getString("TABLENAME");
                                fieldName = row.getString("COLUMNNAME");
                                picklistId = row.getLong("PickListID");
                
                                // The owning module is resolved first through the API manager's
                                // module name, then through the API module name, because the
                                // integrated-module map may hold either form.
                                Long entityId = zrHandler.getEntityId(fieldId);
                                displayName = apiManager.getModuleName(entityId);
                                if(displayName != null)
                                {
                                    String apiName = zrHandler.getApiName(entityId);
                                    Long moduleId = (Long)DataModeler.getIntegModules().get(displayName);
                                    if(moduleId == null)
                                    {
                                        displayName = zrHandler.getApiModuleName(apiName);
                                        moduleId = (Long)DataModeler.getIntegModules().get(displayName);
                                    }
                                    // A field of a module that is not integrated has nothing to record.
                                    if(moduleId != null)
                                    {
                                        JSONObject fieldJson = zrHandler.getFieldJson(fieldId);
                                        String displayType = fieldJson.getString("display_type");
                                        // For Pick List and Radio fields, the visible text is
                                        // renamed in place on the sync target, so an old-to-new
                                        // value row is stored under the field's display name. Any
                                        // other display type stores an ID row, and the affected
                                        // records are re-read later through
                                        // subQueryPendingStaticIDRecords.
                                        if(displayType.equals("Pick List") || displayType.equals("Radio"))
                                        {
                                            pendingConfigDataRecords(moduleId, fieldJson.getString("display_name"), (String)row.getOriginalValue("VALUE"), value,null, null);
                                        }
                                        else
                                        {
                                            updatePendingStaticIDRecords(tableName, fieldName, null, picklistId, moduleId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Any other config table, such as a lookup entity's own table. picklistId
                        // is the changed row's first primary key column, and a change counts only
                        // when the entity's "name" column moved from a non-null value to a
                        // different one.
                        Map<String, Long> apiModulesWithId = tableModeler.getApiModulesWithId();
                        Iterator apiModulesItr = apiModulesWithId.keySet().iterator();
                        picklistId = row.getLong((String)MetaDataUtil.getTableDefinitionByName(tableList.get(t)).getPrimaryKey().getColumnList().get(0));
                        String pickColumnName = zrHandler.getColumnNameByEntity((String)entityNames.get(0), "name");
                        if(row.getOriginalValue(pickColumnName) != null && !(row.get(pickColumnName).equals(row.getOriginalValue(pickColumnName))))
                        {
                            // Every API-based module is scanned, because any of its fields may
                            // point at the changed entity; apiConfigRecord decides per field
                            // whether to record anything.
                            while (apiModulesItr.hasNext())
                            {
                                displayName = (String)apiModulesItr.next();
                                Long moduleId = apiModulesWithId.get(displayName);
                                String apiName = apiManager.getApiNameInJson(displayName);
                                // When the module name is not known to the API JSON, the name is
                                // re-derived from the module ID and looked up again; modules with
                                // no API name or no API module name are skipped.
                                if (apiName == null)
                                {
                                    displayName = tableModeler.getModuleName(moduleId);
                                    apiName = apiManager.getApiName(displayName);
                                }
                                if (apiName != null && zrHandler.getApiModuleName(apiName) != null)
                                {
                                    JSONObject metaInfo = zrHandler.getMetaInfo(apiName);
                                    JSONObject fields = metaInfo.getJSONObject("fields");
                                    Iterator fieldItr = fields.keys();
                                    // The field named by the module's "parentObject" parameter
                                    // holds a nested "fields" object, such as user-defined fields.
                                    // Each nested field is checked, and the continue keeps that
                                    // container from going through the flat check.
                                    String additionalFieldKey = apiManager.getParamValueForApiBased(displayName, "parentObject");
                                    
                                    while (fieldItr.hasNext())
                                    {
                                        String fieldKey = (String)fieldItr.next();
                                        if (fieldKey.equals(additionalFieldKey))
                                        {
                                            JSONObject udfFields = fields.getJSONObject(additionalFieldKey).getJSONObject("fields");
                                            Iterator apiNames = udfFields.keys();
                                            while (apiNames.hasNext())
                                            {
                                                String fieldApiName = (String)apiNames.next();
                                                JSONObject fieldJson = udfFields.getJSONObject(fieldApiName);
                                                apiConfigRecord(fieldJson, row, displayName, moduleId, entityNames, picklistId, tableList.get(t), fieldApiName, apiName);
                                            }
                                            continue;
                                        }
                                        JSONObject fieldJson = fields.getJSONObject(fieldKey);
                                        // Fields that hold their own "fields" object, other than
                                        // the parentObject container, are not descended into.
                                        if (!fieldJson.has("fields"))
                                        {
                                            apiConfigRecord(fieldJson, row, displayName, moduleId, entityNames, picklistId, tableList.get(t), fieldKey, apiName);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Second pass, run for every table in the batch, including tables already handled
                // by the first pass.
                String tableName = tableList.get(t);
                HashMap moduleMap = DataModeler.getIntegModules();                       
                Iterator m = moduleMap.entrySet().iterator();	
                while(m.hasNext())
                {
                    Map.Entry map1 = (Map.Entry) m.next();

                    String moduleName = (String) map1.getKey();
                    long moduleid =(Long) map1.getValue();

                    ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);

                    // Disabled modules and modules without query-builder details get nothing for
                    // this table.
                    if(!DataModeler.isModuleEnabled(moduleName) || moduleObj == null)
                    {
                        continue;
                    }
                    SelectQuery sql = null;

                    // isValidTableList decides whether this table takes part in the module's query
                    // at all.
                    if(aqb.isValidTableList(moduleObj, tableName))
                    {                
                        Map<String, TableDetails> tableDetails = moduleObj.tableDetails;
                        // A base table change queues each changed base record as an update, then
                        // moves on to the next module.
                        if(moduleObj.baseTable.equalsIgnoreCase(tableName))
                        {     
                            updatePendingModifiedRecord(moduleName, tableName, addedObj, false);
                            continue;
                        }
                        else if(getConfiList.contains(tableName))
                        {                        
                            if(aqb.isValidColumn(moduleObj, tableName, addedObj))
                            {
                                String tableAlias = tableName;
                                List  tableAliasList = aqb.getTableNameAliasName(moduleObj, tableName);
                                // One table can be joined several times under different aliases in
                                // the same module, so each alias is checked against its own column
                                // list.
                                for(int i = 0 ; i < tableAliasList.size(); i++)
                                {
                                    boolean isPickListValues = false;
                                    boolean isTableCheck = true;
                                    tableAlias = (String)tableAliasList.get(i);
                                    Map map = tableDetails.get(tableAlias).otherDetails;
                                    String baseTable = moduleObj.baseTable;
                                    TableDetails baseTabledetails = moduleObj.tableDetails.get(baseTable);

                                    Row tmpRow = addedObj.getRow(tableName);

                                    HashMap columnMap = aqb.getColumnList(moduleObj, tableAlias);                    
                                    Iterator it = columnMap.entrySet().iterator();
                                    
                                    while (it.hasNext())
                                    {
                                        Map.Entry pair = (Map.Entry)it.next();
                                        String columnName = (String)pair.getKey();                                    
                                        String columnAlias =  (String)pair.getValue();                                     

                                        // Columns whose alias has a relateTo entry are renames
                                        // scoped by a related value. For example, a group renamed
                                        // within one site must not rename groups with the same
                                        // name in other sites. The related value is read back
                                        // through the module query for this row's primary key.
                                        if(getRelationshipHierarchy().get(columnAlias) != null)                                    
                                        {
                                            if(tmpRow.getOriginalValue(columnName) != tmpRow.get(columnName))
                                            {
                                                TableDefinition basetTableObj    = MetaDataUtil.getTableDefinitionByName(tableName);
                                                String pkColumnName = (String)basetTableObj.getPrimaryKey().getColumnList().get(0);
                                                String oldValue = (String)tmpRow.getOriginalValue(columnName);
                                                String newValue = (String)tmpRow.get(columnName);
                                                long pkID = (Long)tmpRow.get(pkColumnName);

                                                String refertoalias = (String)getRelationshipHierarchy().get(columnAlias);

                                                if(oldValue != null && newValue != null)
                                                {          
                                                    // Two-level hierarchy: when the alias relates to B
                                                    // and B relates to C, both B and C are read for this
                                                    // row and stored as REFERTOALIAS1/2, so the rename
                                                    // is applied only where both match.
                                                    if(getRelationshipHierarchy().get(refertoalias) != null)
                                                    {   
                                                        String refertoaliasColumn2 = (String)getRelationshipHierarchy().get(refertoalias);                                                  
                                                        HashMap refer = getRefertoAliasValue2(moduleName, tableName, pkColumnName, pkID, columnAlias, refertoalias, refertoaliasColumn2);

                                                        pendingConfigDataRecords(moduleid, columnAlias, oldValue, newValue, refertoalias, (String) refer.get("refertoalias"), refertoaliasColumn2, (String) refer.get("refertoalias2"));                                                   
                                                    }
                                                    else
                                                    {                                                    
                                                        String referValue = getRefertoAliasValue1(moduleName, tableName, pkColumnName, pkID, columnAlias, refertoalias);                                                                                                                             
                                                        boolean toAddDO = true;
                                                        // Under an MSP license, checkZRStaticDO can block
                                                        // the row; otherwise toAddDO stays true and the
                                                        // rename is always stored.
                                                        ServiceDeskUtil.getInstance();
														if (ServiceDeskUtil.isMSPLicense())
                                                        {
                                                            toAddDO = MSPFactory.getMSPDeskUtil().checkZRStaticDO(moduleid, columnAlias, oldValue, newValue, refertoalias, referValue, pkID);
                                                        }
                                                        if (toAddDO)
                                                        { 			                    
                                                            pendingConfigDataRecords(moduleid, columnAlias, oldValue, newValue, refertoalias, referValue);                                                                                                                                                
                                                        }
                                                    }
                                                }
                                            } 
                                            // Hierarchy columns never fall through to the
                                            // plain-column handling below, whether or not a row
                                            // was stored.
                                            continue;
                                        }
                                        String tempAlias = null;
                                        // For CustomModuleInstance, isCustomCheck filters out
                                        // aliases that do not belong to this row's entity in this
                                        // module.
                                        if(tableName.equals("CustomModuleInstance") && !zrHandler.isCustomCheck(tmpRow.getLong("ENTITY_ID"), columnAlias, baseTable))
                                        {
                                            continue;
                                        }
                                        tempAlias = columnAlias;
                                        // Picklist tables hold values for many fields. The row's
                                        // identifying column gives the field's details, which
                                        // replace the alias (and for multi-select modules also the
                                        // column). When that field belongs to another table than
                                        // the module's base table, isTableCheck turns false and
                                        // nothing is recorded for this column.
                                        if(getPickListDetails().containsKey(tableName))
                                        {
                                            JSONObject colDetails = zrHandler.getColumnDetails(tmpRow.get((String)getPickListDetails().get(tableName)));
                                            if(baseTabledetails.isMultiSelectTable)
                                            {
                                                columnName = colDetails.getString("columnName");
                                            }
                                            columnAlias = colDetails.getString("columnAlias");
                                            isPickListValues = true;
                                            if(!colDetails.getString("tableName").equals(moduleObj.baseTable))
                                            {
                                                isTableCheck = false;
                                            }
                                        }
                                           
                                        // multi select tables are recorded without comparing old and new values
                                        if(baseTabledetails.isMultiSelectTable && baseTabledetails.otherDetails.get("parentModule") != null && isTableCheck)
                                        {
                                            // With picklist mapping, only the alias that matches
                                            // the mapped field is recorded, so one changed option
                                            // row does not fire for every alias of its table.
                                            if(isPickListValues && !tempAlias.equalsIgnoreCase(columnAlias))
                                            {
                                                continue;
                                            }
                                            updatePendingStaticIDRecords(tableAlias, (String)tmpRow.getPKColumns().get(0), columnAlias,(Long)tmpRow.get((String)tmpRow.getPKColumns().get(0)) , moduleid);                                       
                                        }
                                        else if(isTableCheck && tmpRow.getOriginalValue(columnName) != tmpRow.get(columnName))
                                        {
                                            if(isPickListValues && !tempAlias.equalsIgnoreCase(columnAlias))
                                            {
                                                continue;
                                            }
                                            String oldValue = (String)tmpRow.getOriginalValue(columnName);
                                            String newValue = (String)tmpRow.get(columnName);
                                            if(oldValue != null && newValue != null)
                                            { 
                                                pendingConfigDataRecords(moduleid, columnAlias, oldValue, newValue, null, null);                                               
                                            }   
                                        }
                                    }                 
                                }
                            }                        
                        } 
                        else if(!aqb.isUniquePKModule(moduleName))
                        {
                            if(aqb.isValidColumn(moduleObj, tableName, addedObj))
                            {
                                String tableAlias = tableName;
                                List  tableAliasList = aqb.getTableNameAliasName(moduleObj, tableName);
                                for(int i = 0 ; i < tableAliasList.size(); i++)
                                {   
                                    tableAlias = (String)tableAliasList.get(i);
                                    HashMap columnMap = aqb.getColumnList(moduleObj, tableAlias);

                                    // Only the first entry of the column map is used. The map is a
                                    // HashMap, so which alias comes first is not fixed.
                                    if(columnMap.size() != 0)
                                    {
                                        Iterator it = columnMap.entrySet().iterator();
                                        String tableColumnAliasName = null;

                                        if (it.hasNext()) 
                                        {
                                            Map.Entry pair = (Map.Entry)it.next();

                                            tableColumnAliasName =  (String)pair.getValue();   

                                        }

                                        Row tmpRow = addedObj.getRow(tableName);
                                        if(tmpRow != null)
                                        {                             
                                            String tmpPKColumnName = (String)tmpRow.getPKColumns().get(0);
                                         
                                            Map mapPKColumn = tableDetails.get(moduleObj.baseTable).otherDetails;
                                            
                                            // For these two tables the change is stored as an ID
                                            // row keyed by the row's own primary key instead of a
                                            // join query.
                                            if(tableName.equals("AaaUser") || tableName.equals("AaaContactInfo"))
                                            {
                                                updatePendingStaticIDRecords(tableAlias, tmpPKColumnName, tableColumnAliasName, (Long)tmpRow.get(tmpPKColumnName), moduleid);
                                            }
                                            else
                                            {
                                                // Builds the module query selecting the base primary
                                                // key and the column alias, limited to the changed
                                                // row's primary key. updatePendingModifiedRecord
                                                // runs it and queues each distinct base key it
                                                // returns.
                                                Criteria tmpCriteria = new Criteria(Column.getColumn(tableAlias, tmpPKColumnName), tmpRow.get(tmpPKColumnName),  com.adventnet.ds.query.QueryConstants.EQUAL); 
                                                QueryGenerator q = new QueryGenerator(moduleName);
                                                String pkColumn = (String)mapPKColumn.get("pkColumn"); 
                                                String[] ary = {pkColumn, tableColumnAliasName};
                                                q.addFields(ary);

                                                SelectQuery query =  q.getSelectQuery();
                                                query.setCriteria(tmpCriteria);

                                                if(query != null)
                                                {                                                
                                                    updatePendingModifiedRecord(moduleName, pkColumn, query);
                                                }  
                                            
                                            }                                         
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception exp) {
            // Failure handling: unless uploads are already marked Failed, a SQLException whose
            // message has neither rollback fragment stops upload activities with the
            // resource-bundle error message; any other exception is only logged. Nothing is
            // rethrown, so the caller's transaction goes on.
            try{
                String errorMessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.datarecorder.error");
                if(!SyncOperations.getInstance().getUploadStatus().equalsIgnoreCase("Failed")){
                    String errorTrace = exp.getMessage();
                    ZRLogger.log(Level.INFO," Debug ::::: ex.getMessage {0}", errorTrace);
                    if(exp instanceof SQLException && !errorTrace.contains(ROLLBACK_ISSUE) && !errorTrace.contains(CONNECTION_CLOSED)){
                        SyncOperations.getInstance().stopUploadActivities(Boolean.TRUE, errorMessage, errorMessage);
                    }else{
                        ZRLogger.log(Level.INFO,"Exception in recording, Transaction STATUS_MARKED_ROLLBACK ...");
                    }
                }
            }
            catch(Exception e){
              ZRLogger.log(Level.INFO,"Exception in stopping schedules and sending error notificaiton to admin user",e);
            }
            ZRLogger.log(Level.INFO, "Exception in recording modified records ", exp);
        }
    }    
    
    /**
     * Checks one module field against a changed lookup-entity row. Only fields whose lookup_entity
     * is one of the changed table's entities are considered. Picklist and radio fields store a
     * text rename, fields with an "id" (custom fields) store an ID row for their own table and
     * column, and the remaining fields store an ID row against the module's base table.
     */
    private void apiConfigRecord(JSONObject fieldJson, Row row, String displayName, Long moduleId, List entityNames, long picklistId, String tableName, String apiKeyName, String moduleApiName) throws Exception
    {
        if(fieldJson.has("lookup_entity"))
        {
            if(entityNames.contains(fieldJson.getString("lookup_entity")))
            {
                String displayType = fieldJson.optString("display_type", null);
                // AaaUser rows never take the text-rename path, even for picklist-typed fields;
                // they fall through to the ID-row branches.
                if(displayType != null && (displayType.equals("Pick List") ||  displayType.equals("Radio")) && !tableName.equals("AaaUser"))
                {
                    String columnName = zrHandler.getColumnNameByEntity(fieldJson.getString("lookup_entity"),fieldJson.getString("lookup_field"));
                    // A custom field with no column mapping in this module is dropped entirely.
                    if(fieldJson.has("id") && zrHandler.getColumnNameByEntity(moduleApiName,apiKeyName) == null)
                    {
                        return;
                    }

                    String fieldName = fieldJson.getString("display_name");
                    if(fieldJson.has("id"))
                    {
                        // Custom fields take their display name from the field definition looked
                        // up by ID, not from the module metadata.
                        fieldName =  zrHandler.getFieldJson(fieldJson.getLong("id")).getString("display_name");
                    }
                    pendingConfigDataRecords(moduleId, fieldName, row.getOriginalValue(columnName).toString(), row.getString(columnName), null, null);
                }
                else if(fieldJson.has("id"))
                {
                    if(zrHandler.getColumnNameByEntity(moduleApiName,apiKeyName) != null)
                    {
                        Map fieldDetails = zrHandler.getFieldDetails(fieldJson.getLong("id"));
                        updatePendingStaticIDRecords((String)fieldDetails.get("table_name"), (String)fieldDetails.get("column_name"), null, picklistId, moduleId);
                    }
                }
                else
                {
                    String baseTable = apiManager.getParamValueForApiBased(displayName, "baseTable");
                    String columnName = zrHandler.getColumnNameByEntity(moduleApiName,apiKeyName);
                    updatePendingStaticIDRecords(baseTable, columnName, null, picklistId, moduleId);
                }
            }
        }
    }
    
    /**
     * Runs the module query selecting columnAlias and referToAlias for the row whose primary key
     * is pkID, and returns referToAlias from the first result row, read by its alias label. It
     * returns null when no row matches or when the query fails; failures are logged only.
     */
    String getRefertoAliasValue1(String moduleName, String tableName, String pkColumnName, Long pkID, String columnAlias, String referToAlias) throws Exception
    {
        String referToAliasValue = null;
        QueryGenerator q = new QueryGenerator(moduleName);
        String[] ary = {columnAlias, referToAlias};  
        q.addFields(ary);
        SelectQuery query =  q.getSelectQuery();
        Criteria tmpCriteria = new Criteria(Column.getColumn(tableName, pkColumnName),pkID,com.adventnet.ds.query.QueryConstants.EQUAL);
        query.setCriteria(tmpCriteria);
        String queryString = zrHandler.getSelectQuery(query);
        
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = zrHandler.getDBConnection();
            stmt = conn.createStatement();                
            rs = stmt.executeQuery(queryString); 
            
            if(rs.next()) 
            {
               referToAliasValue = rs.getString(referToAlias);                         
            }  
        }
        catch (Exception e)
        {
            ZRLogger.log(Level.INFO, "Exception in processing admin config values eg : changing the gorup name for the site. ", e);
            return referToAliasValue;
        }
        finally
        {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
	    DBUtilities.closeQuietly(conn);
        }
        return referToAliasValue;        
    } 
    
    /**
     * Same lookup as getRefertoAliasValue1, but reads two related aliases. The map holds keys
     * "refertoalias" and "refertoalias2", and it is empty when no row matches or the query fails.
     */
    HashMap getRefertoAliasValue2(String moduleName, String tableName, String pkColumnName, Long pkID, String columnAlias, String refertoalias,String refertoalias2) throws Exception
    { 
        HashMap lookupValue = new HashMap();
        QueryGenerator q = new QueryGenerator(moduleName);
        String[] ary = {columnAlias, refertoalias,  refertoalias2};  
        q.addFields(ary);
        SelectQuery query =  q.getSelectQuery();
        Criteria tmpCriteria = new Criteria(Column.getColumn(tableName, pkColumnName),pkID, com.adventnet.ds.query.QueryConstants.EQUAL);
        query.setCriteria(tmpCriteria);
        String queryString = zrHandler.getSelectQuery(query);        
        
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = zrHandler.getDBConnection();
            stmt = conn.createStatement();  
            rs = stmt.executeQuery(queryString);
            
            if(rs.next()) 
            {                        
                lookupValue.put("refertoalias", rs.getString(refertoalias));
                lookupValue.put("refertoalias2", rs.getString(refertoalias2));      
            }
        }
        catch (Exception e)
        {
            ZRLogger.log(Level.INFO, "Exception in processing adming config records like chaning item , return category and sub category value.", e);
            return lookupValue;
        }
        finally
        {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
	    DBUtilities.closeQuietly(conn);
        }
        return lookupValue; 
    } 
  
    /**
     * Public entry for recording a rename from outside the table-change path, and only while
     * integration is on. The moduleid argument is a module name key into getIntegModules; a
     * missing name unboxes null into long and throws NullPointerException.
     */
    public void updateforAA(String moduleid, String columnAlias, String oldValue, String newValue, String refertoalias1,String refertovalue1) throws Exception
    {
        if(ZRConfigurator.getInstance().getZRIntegrationStatus())
        {
            DataModeler.getInstance();
            HashMap modules = DataModeler.getIntegModules();  
            long moduleID = (Long)modules.get(moduleid);          
            pendingConfigDataRecords( moduleID, columnAlias, oldValue, newValue,  refertoalias1, refertovalue1);        
        }
    }
    
    void pendingConfigDataRecords( long moduleid, String columnAlias, String oldValue, String newValue, String refertoalias1,String refertovalue1) throws Exception
    {
        pendingConfigDataRecords(moduleid, columnAlias, oldValue, newValue, refertoalias1, refertovalue1, null, null);
    }
    
    /**
     * Stores one rename as a PendingStaticDataRecords row, and updateModifiedConfigRecords later
     * applies it to the synced data. The second related pair is set only when refertoalias2 is
     * non-null. Insert failures are logged and swallowed, so one failed row does not stop the
     * caller's loop.
     */
    void pendingConfigDataRecords( long moduleid, String columnAlias, String oldValue, String newValue, String refertoalias1,String refertovalue1, String refertoalias2, String refertovalue2) throws Exception
    {
        try 
        {            
            DataObject dObj = zrHandler.constructDataObject();
            
            Row prow = new Row("PendingStaticDataRecords");
            prow.set("IMPACTMODULEID",moduleid);

            prow.set("ALIAS_NAME",columnAlias);
            prow.set("PRE_VALUE",oldValue);
            prow.set("NEW_VALUE",newValue);
            prow.set("REFERTOALIAS1",refertoalias1);
            prow.set("REFERTOVALUE1",refertovalue1);
            if(refertoalias2 != null)
            {
                prow.set("REFERTOALIAS2",refertoalias2);
                prow.set("REFERTOVALUE2",refertovalue2);
            }
            prow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
                
            dObj.addRow(prow);
            zrHandler.addDataObject(dObj);           
            
        } 
        catch (Exception ex) 
        {
            ZRLogger.log(Level.INFO, "Exception in recoding admin static records. ", ex); 
        }
    }
    
    void updatePendingModifiedRecord(String moduleName, String baseTable, DataObject addedObj,boolean isAddOperation) throws Exception
    {
        // Passing a null module ID makes the five-argument overload look it up by module name.
        updatePendingModifiedRecord(moduleName, null, baseTable, addedObj, isAddOperation);
    }
    
    /**
     * Stores one ID row with no duplicate check. subQueryPendingStaticIDRecords later collapses
     * repeated (table, column, key) triples. Exceptions reach the caller.
     */
    void updatePendingStaticIDRecords(String tableName, String columnName, String columnAlias, Long pkColumnValue, Long moduleId) throws Exception
    {
        DataObject dObj = zrHandler.constructDataObject();            
        Row prow = new Row("PendingStaticIDRecords");            
        prow.set("MODULEID",moduleId);
        prow.set("PKCOLUMNVALUE", pkColumnValue);
        prow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
        prow.set("TABLENAME",tableName);
        prow.set("COLUMNNAME",columnName);
        prow.set("COLUMNALIAS",columnAlias);
        dObj.addRow(prow);
        zrHandler.addDataObject(dObj);
    }
            
    /**
     * Queues an update for every distinct primary key among addedObj's rows of baseTable. For
     * example, rows with keys 5, 5 and 7, where 7 is already pending, add only one row for 5.
     * blockDuplicatePk collapses repeats within the call, and isPKvalueAlreadyExists skips keys
     * already stored.
     */
    void updatePendingModifiedRecord(String moduleName,Long moduleid, String baseTable, DataObject addedObj,boolean isAddOperation) throws Exception 
    {
        List blockDuplicatePk = new ArrayList();
        try
        {
            HashMap modules = DataModeler.getIntegModules(); 
            if(moduleid == null)
            {
                moduleid = (Long)modules.get(moduleName);
            }
            TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
            String pkColumnName = (String)basetTableObj.getPrimaryKey().getColumnList().get(0); 
            if(aqb.getModuleDetails(moduleName) != null)
            {
                TableDetails baseTableDetails = aqb.getModuleDetails(moduleName).tableDetails.get(baseTable);
                // Rows of a multi-select table are recorded under the parent module's primary key
                // column, so each row must carry that column.
                if(baseTableDetails.isMultiSelectTable)
                {
                    // multi select tables record the primary key of the parent module
                    ModuleDetails parentModule = aqb.getModuleDetails((String)baseTableDetails.otherDetails.get("parentModule"));
                    String parentTableName = parentModule.baseTable;
                    pkColumnName = (String)MetaDataUtil.getTableDefinitionByName(parentTableName).getPrimaryKey().getColumnList().get(0);
                }
            }
            Row row = null;
            DataObject dObj = zrHandler.constructDataObject();
            Iterator it = addedObj.getRows(baseTable);
            
            while(it.hasNext())
            {
                row = (Row)it.next();

                long pkColumValue = (Long)row.get(pkColumnName);
                if(!blockDuplicatePk.contains(pkColumValue))
                {
                    Row prow = null;
                    // Unique-PK modules use their own pending table; isPKvalueAlreadyExists always
                    // returns false for them, so each distinct key gets a row.
                    if(aqb.isUniquePKModule(moduleName))
                    {
                        prow = new Row("PendingUniquePKModuleRecords");
                    }
                    else
                    {
                        prow = new Row("PendingUploadRecords");  
                    }
                    prow.set("MODULEID",moduleid);
                    prow.set("PKCOLUMNVALUE", pkColumValue);
                    prow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
                    prow.set("OPERATIONID", new Long(OPERATION_UPDATE));

                    if(!isPKvalueAlreadyExists(moduleid, pkColumValue, moduleName))
                    {  
                        dObj.addRow(prow);
                        blockDuplicatePk.add(pkColumValue);
                    }  
                }
            }
            // The data object is handed over even when no row was added.
            zrHandler.addDataObject(dObj);
        }
        catch (Exception ex) 
        {
            String errorMessage = ex.getMessage();
            ZRLogger.log(Level.INFO," Debug ::::: ex.getMessage {0}",errorMessage); 
            // Only SQLExceptions other than the rollback and closed-connection cases are rethrown;
            // everything else is logged and dropped.
            if(ex instanceof SQLException && !errorMessage.contains(ROLLBACK_ISSUE) && !errorMessage.contains(CONNECTION_CLOSED)){
                throw ex;
            }
        }
    }
    
    /**
     * Tells whether an upload row already exists for the module and key, which lets callers avoid
     * queuing it twice. Unique-PK modules always answer false.
     */
    boolean isPKvalueAlreadyExists( long moduleID, long pkValue, String moduleName) throws Exception
    {  
        if(aqb.isUniquePKModule(moduleName))
        {
            return false;
        }            
        Criteria c = new Criteria(Column.getColumn("PendingUploadRecords", "MODULEID"),moduleID,com.adventnet.ds.query.QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("PendingUploadRecords", "PKCOLUMNVALUE"),pkValue,com.adventnet.ds.query.QueryConstants.EQUAL));
        
        // While an upload is running, only pending rows stamped at or after that module's
        // clear-list time count. For example, with clear time 1000, an existing row stamped 900 is
        // ignored and a new row is queued, so the change is still sent after the running upload
        // clears the older rows.
        if(SyncOperations.getInstance().getUploadStatus().equalsIgnoreCase("Running"))
        {
            HashMap clearList = DataSyncer.getInstance().getClearList();
            if(clearList != null)
            {
                HashMap clearListDetails = (HashMap)clearList.get(moduleName);
                if(clearListDetails != null)
                {
                    Long clearListTime = (Long)clearListDetails.get("ClearListTime");
                    if(clearListTime <= new Long(System.currentTimeMillis()))
                    {
                        // Add the same pk value which pushed for add/update after clear list time.
                        c = c.and(new Criteria(Column.getColumn("PendingUploadRecords", "OPERATIONTIME"),clearListTime, com.adventnet.ds.query.QueryConstants.GREATER_EQUAL));
                    }
                }
            }
        }
        if(DBUtilities.getInstance().getResultObject("PendingUploadRecords", c, "PKCOLUMNVALUE") != null)
        {
            return true;
        }    
        return false;
    }
    /**
     * Matches a pending rename whose first related value equals the given key within the module;
     * recordDeletedRecords uses this to skip deletes that a rename already covers.
     */
    boolean isPKvalueAlreadyExistsInStaticRecords( long moduleID, long pkValue) throws Exception
    {              
        Criteria c = new Criteria(Column.getColumn("PendingStaticDataRecords", "IMPACTMODULEID"),moduleID,com.adventnet.ds.query.QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("PendingStaticDataRecords", "REFERTOVALUE1"),pkValue,com.adventnet.ds.query.QueryConstants.EQUAL));
        if(DBUtilities.getInstance().getResultObject("PendingStaticDataRecords", c, "ID") != null)
        {
            return true;
        }    
        return false;
    }
       
    /**
     * Runs the built module query and queues an update for each distinct value of the pkcolumn
     * label, with the same in-call and stored-row duplicate checks as the DataObject overload.
     * SQLExceptions are rethrown after logging; other errors are only logged.
     */
    void updatePendingModifiedRecord(String moduleName,String pkcolumn,  SelectQuery query) throws Exception
    {
        HashMap modules = DataModeler.getIntegModules();
        long moduleid = (Long)modules.get(moduleName);
        
        String queryString = zrHandler.getSelectQuery(query);
        ArrayList blockDuplicatePk = new ArrayList();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = zrHandler.getDBConnection();
            stmt = conn.createStatement();
            DataObject dObj = zrHandler.constructDataObject();
           
            rs = stmt.executeQuery(queryString); 
           
            while(rs.next())
            {               
                long pkColumValue =  rs.getLong(pkcolumn);                
                if(!blockDuplicatePk.contains(pkColumValue))
                {
                    Row prow = null;
                    if(aqb.isUniquePKModule(moduleName))
                    {
                        prow = new Row("PendingUniquePKModuleRecords");
                    }
                    else
                    {
                        prow = new Row("PendingUploadRecords");  
                    }
                    prow.set("MODULEID",moduleid);                
                    prow.set("PKCOLUMNVALUE", pkColumValue);
                    prow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
                    prow.set("OPERATIONID", new Long(OPERATION_UPDATE));
                    if(!isPKvalueAlreadyExists(moduleid, pkColumValue, moduleName))
                    {
                        dObj.addRow(prow);
                        blockDuplicatePk.add(pkColumValue);
                    }
                }
            }   
            zrHandler.addDataObject(dObj);                    
        } 
        catch (Exception e)
        {     
            ZRLogger.log(Level.INFO, "Exception in updating modified records.", e);
            if(e instanceof SQLException){
                throw e;
            }
        }
        finally 
        {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
	    DBUtilities.closeQuietly(conn);
	 }
    }
    /**
     * Handles one removed row by checking it against every integrated module that has
     * query-builder details.
     */
    public void recordDeletedRecords(Row removedRow,DataObject dob)throws Exception
    {
        try
        {            
            String modifiedTableName = removedRow.getOriginalTableName();
            HashMap modules = DataModeler.getIntegModules();
            Set s = modules.entrySet();
            Iterator i = s.iterator();
            while(i.hasNext())
            {   
                Map.Entry map = (Map.Entry) i.next();
                String moduleName = (String) map.getKey();                
                if(aqb.getModuleDetails(moduleName) == null)
                {
                    continue;
                }
                String baseTable = aqb.getModuleDetails(moduleName).baseTable;
                ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);                
                Map<String, TableDetails> tableDetails = moduleObj.tableDetails;               
                Map mapPKColumn = tableDetails.get(moduleObj.baseTable).otherDetails;
                String parentModule = (String)mapPKColumn.get("parentModule");
                // When the row comes from a parent module's base table and a pending rename
                // already refers to its key, the method returns at once and skips all remaining
                // modules, not just this one.
                if(parentModule != null)
                {
                    String parentModuleBaseTable = aqb.getModuleDetails(parentModule).baseTable;
                    TableDefinition basetTableObj    = MetaDataUtil.getTableDefinitionByName(parentModuleBaseTable);
                    String pkColumnName = (String)basetTableObj.getPrimaryKey().getColumnList().get(0);
                    if(parentModuleBaseTable != null && removedRow.getOriginalTableName().equalsIgnoreCase(parentModuleBaseTable))
                    {
                        Long pkColumnValue = (Long)removedRow.get(pkColumnName);
                        long moduleid = (Long)modules.get(parentModule);
                        if( isPKvalueAlreadyExistsInStaticRecords(moduleid, pkColumnValue))
                        {
                            return;
                        }
                    }
                }
                if(baseTable.equalsIgnoreCase(modifiedTableName))
                {
                    TableDefinition basetTableObj    = MetaDataUtil.getTableDefinitionByName(baseTable);
                    String pkColumnName = (String)basetTableObj.getPrimaryKey().getColumnList().get(0);

                    // Removing a row of a multi-select table changes the parent record, so it is
                    // queued as an update of the parent's key, not as a delete.
                    if(tableDetails.get(moduleObj.baseTable).isMultiSelectTable)
                    {
                        DataObject  daob  = zrHandler.constructDataObject();
                        daob.addRow(removedRow);                          
                        updatePendingModifiedRecord(moduleName,moduleObj.baseTable,daob,false);
                    }
                    else if(mapPKColumn.get("uniqueColumns") == null)
                    {
                        recordDeletedRecords(moduleName, (Long)removedRow.get(pkColumnName), null);
                    }
                    else
                    {
                        // uniqueColumns is a comma-separated list of column keys. The first two
                        // are resolved through the table's column details to real column names,
                        // and both values are stored; for example, "a,b" stores the row's values
                        // for a's and b's columns.
                        String[] pkColumns = mapPKColumn.get("uniqueColumns").toString().split(",");
                        Map columns = tableDetails.get(moduleObj.baseTable).columns;
                        recordDeletedRecords(moduleName, (Long)removedRow.get(((ColumnDetails)columns.get(pkColumns[0])).name), (Long)removedRow.get(((ColumnDetails)columns.get(pkColumns[1])).name));
                    }
                }
            }
        }
        catch (Exception e) {
            try {
                String errorMessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.datarecorder.error");
                    if(!SyncOperations.getInstance().getUploadStatus().equalsIgnoreCase("Failed")){
                        String errorTrace = e.getMessage();
                        ZRLogger.log(Level.INFO," Debug ::::: ex.getMessage {0}", errorTrace);
                        // Unlike addToNotificationRecord, a SQLException with a null message also
                        // stops upload activities here.
                        if(e instanceof SQLException && (errorTrace == null || (!errorTrace.contains(ROLLBACK_ISSUE) && !errorTrace.contains(CONNECTION_CLOSED)))){
                            SyncOperations.getInstance().stopUploadActivities(Boolean.TRUE, errorMessage, errorMessage);
                            }else{
                                ZRLogger.log(Level.INFO,"Exception in recording Trasaction STATUS_MARKED_ROLLBACK.");
                            }
                        }
            }
            catch(Exception e1){
            ZRLogger.log(Level.INFO,"Exception in stopping schedules and sending error notificaiton to admin user",e1);
            }
            ZRLogger.log(Level.INFO,"Exception in recording deleted reocords.",e);
        }
    }
    /**
     * Edits the cached config lists for the current helpdesk after a configuration change. With
     * isConfigChanges, tableName is added to or removed from the config table list. Adding moves
     * entityName under tableName after removing it from every other table, so it then belongs to
     * only that table; lists emptied by the move stay in the map. Removing drops the entity and
     * deletes the table key once its list is empty.
     */
    public void resetObjectOfConfigList(boolean isConfigChanges, String tableName, String entityName, boolean isAdd) throws Exception
    {
        if(isConfigChanges)
        {
            if(isAdd)
            {
                getConfigurationTables().add(tableName);
            }
            else
            {
                getConfigurationTables().remove(tableName);
            }
        }        
        Map configMap = (Map)getCustomConfigurationTables().get("configTable");
        if(isAdd)
        {
            Iterator itr = configMap.keySet().iterator();
            while(itr.hasNext())
            {
                String tabName = (String)itr.next();
                List entities = (List)configMap.get(tabName);
                if(entities != null)
                {
                    if(entities.contains(entityName))
                    {
                        entities.remove(entityName);
                    }
                }
            }            
            List entityNames = (List)configMap.get(tableName);
            if(entityNames == null)
            {
                entityNames = new ArrayList();
            }
            entityNames.add(entityName);
            configMap.put(tableName, entityNames);
        }
        else
        {
            List entityNames = (List)configMap.get(tableName);
            if(entityNames != null)
            {
                entityNames.remove(entityName);
                if(entityNames.size() == 0)
                {
                    configMap.remove(tableName);
                }
            }
        }
    }
    
    /**
     * Queues a delete for an enabled module without checking for existing pending rows;
     * pkColumnValue2 is set only for modules keyed by two unique columns. Failures are logged and
     * swallowed.
     */
    public void recordDeletedRecords(String moduleName, Long pkColumnValue, Long pkColumnValue2) throws Exception
    {        
        if(DataModeler.isModuleEnabled(moduleName))
        {
            try {
                HashMap modules = DataModeler.getIntegModules();           
                long moduleid =(Long)modules.get(moduleName);

                DataObject dObj = zrHandler.constructDataObject();   
                Row row = null; 
                if(aqb.isUniquePKModule(moduleName))
                {
                    row = new Row("PendingUniquePKModuleRecords");
                }
                else
                {
                    row = new Row("PendingUploadRecords");  
                }
                row.set("MODULEID",moduleid);
                row.set("PKCOLUMNVALUE", pkColumnValue);
                row.set("OPERATIONID", OPERATION_DELETE);
                row.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
                if(pkColumnValue2 != null)
                {
                    row.set("PKCOLUMNVALUE2", pkColumnValue2);
                }
                dObj.addRow(row);
                zrHandler.addDataObject(dObj);               
            }
            catch(Exception exp) {
               ZRLogger.log(Level.INFO, "Exception in recording deleted records ::: ", exp);
            }
        }
    }    
    
    /**
     * Queues deletes for a list of entity IDs. When the thread has no helpdesk, each ID's own
     * helpdesk is loaded before its row is written, and the original helpdesk, null in that case,
     * is reloaded after the loop. Rows are written only for enabled modules while an upload is
     * running or regular sync is on.
     */
    public void recordingDeletedEntity(Long[] pkColumnValue,String moduleName) throws Exception
    {
        Long currentHelpDeskID = MDHThreadLocal.getHelpdesk();
        boolean isLoadHelpDeskDetails = false;
        if(currentHelpDeskID == null)
        {
            isLoadHelpDeskDetails = true;
        }        
        for(int i = 0; i < pkColumnValue.length; i++)
        {
            Long woID = pkColumnValue[i];
            
            if(isLoadHelpDeskDetails)
            {
                zrHandler.loadMDHDetails(MDHSettings.getInstance().getHelpdeskId(woID));
            }
			if(DataModeler.isModuleEnabled(moduleName) && ("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled()))
            {
                try
                {                
                    HashMap modules = DataModeler.getIntegModules();  
                    long moduleid = (Long)modules.get(moduleName);

                    DataObject deleteIndexDO = DataAccessUtil.getInstance().constructDataObject();
                    Row row = null;
                    if(aqb.isUniquePKModule(moduleName))
                    {
                        row = new Row("PendingUniquePKModuleRecords");
                    }
                    else
                    {
                        row = new Row("PendingUploadRecords");  
                    }
                    row.set("MODULEID",moduleid);
                    row.set("PKCOLUMNVALUE",woID);
                    row.set("OPERATIONID", OPERATION_DELETE);
                    row.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
                    deleteIndexDO.addRow(row);
                    zrHandler.addDataObject(deleteIndexDO);
                }
                catch (Exception ex) 
                {
                    ZRLogger.log(Level.INFO, "Unable to add delete operation id {0}",ex);
                }
            }
        }
        zrHandler.loadMDHDetails(currentHelpDeskID);
    }
    /**
     * Queues an update for each row of tableName, using columnName as the entity key, under the
     * same enabled-module and sync-state gate as recordingDeletedEntity. Keys already stored in
     * PendingUploadRecords are skipped.
     */
    public void recordModifiedEntity(DataObject modifiedWO,String moduleName,String tableName,String columnName)throws Exception
    {
        if(DataModeler.isModuleEnabled(moduleName) && ("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled()))
        {
            HashMap modules = DataModeler.getIntegModules();          
            long moduleid =(Long)modules.get(moduleName);
            
            Row modifiedRow = null;
            DataObject modifiedObj = DataAccessUtil.getInstance().constructDataObject();
            Iterator it = modifiedWO.getRows(tableName);
            while(it.hasNext())
            {
                modifiedRow = (Row)it.next();
                long WorkorderId = (Long)modifiedRow.get(columnName);
                
                Row row = null;
                if(aqb.isUniquePKModule(moduleName))
                {
                    row = new Row("PendingUniquePKModuleRecords");
                }
                else
                {
                    row = new Row("PendingUploadRecords");  
                }
                row.set("MODULEID",moduleid);
                row.set("PKCOLUMNVALUE",WorkorderId);
                row.set("OPERATIONID", OPERATION_UPDATE);
                row.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
                
                if(!isPKvalueAlreadyExists(moduleid,WorkorderId, moduleName))
                {
                    modifiedObj.addRow(row);
                }   
            }
            zrHandler.addDataObject(modifiedObj);
        }
    }
    
    /**
     * Reads every column element of the config-records XML into alias to relateTo, for example
     * alias X with relateTo Y gives X to Y. Looking up the value again gives a second level. Each
     * column element must carry both attributes.
     */
    HashMap getRelationshipHierarchy() throws Exception
    {
        HashMap configColumnDetails = (HashMap)columnDetails.get(zrHandler.getCurrentHelpdeskID());
        if(configColumnDetails == null)
        {
           configColumnDetails = new HashMap();
           Document docTable = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.CONFIG_RECORDS_TABLES_XML));
           NodeList column = docTable.getElementsByTagName("column");        
           for(int i=0; i<column.getLength(); i++)
           {
            
               String alias = column.item(i).getAttributes().getNamedItem("alias").getNodeValue();
               String relateTo = column.item(i).getAttributes().getNamedItem("relateTo").getNodeValue();
               configColumnDetails.put(alias, relateTo);          
           }
           columnDetails.put(zrHandler.getCurrentHelpdeskID(), configColumnDetails);
        }
        return configColumnDetails;    
    }

    /**
     * Lists the name attribute of every table element in the same XML. The cached list itself is
     * returned, so callers' edits change later lookups.
     */
    List getConfigurationTables() throws Exception
    {
        List configTableList = (List)configList.get(zrHandler.getCurrentHelpdeskID());
        if(configTableList == null)
        {
           configTableList = new ArrayList();
           Document docTable = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.CONFIG_RECORDS_TABLES_XML));
           NodeList column = docTable.getElementsByTagName("table");
           for(int i=0; i<column.getLength(); i++)
           {
               String name = column.item(i).getAttributes().getNamedItem("name").getNodeValue();
               configTableList.add(name);
           }
           configList.put(zrHandler.getCurrentHelpdeskID(), configTableList);
        }
        return configTableList;    
    }
    
    /**
     * Loads APIBasedModulesRecordTable.xml from the recorder conf folder. configTable elements are
     * grouped by name; for example, two elements named T with entities e1 and e2 give T to [e1,
     * e2]. recordTable names are kept as a plain list.
     */
    private HashMap getCustomConfigurationTables() throws Exception
    {        
        HashMap configCustomTable = (HashMap)customTable.get(zrHandler.getCurrentHelpdeskID());
        if(configCustomTable == null)
        {
            configCustomTable = new HashMap();
            ZRLogger.log(Level.INFO, "inside loading configuration table list");
            String zrConfigFile = zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, File.separator + "recorder" + File.separator + "conf" + File.separator + "APIBasedModulesRecordTable.xml");
            Document docTable = IntegCommonUtil.getInstance().getAsXMLDoc(zrConfigFile);
            Map configTableMap = new HashMap();
            NodeList column = docTable.getElementsByTagName("configTable");
                    
            for(int i=0; i<column.getLength(); i++)
            {
                String name = column.item(i).getAttributes().getNamedItem("name").getNodeValue();
                String entityName = column.item(i).getAttributes().getNamedItem("entityName").getNodeValue();
                List entityNames = (List)configTableMap.get(name);
                if(entityNames == null)
                {
                    entityNames = new ArrayList();
                }
                entityNames.add(entityName);
                configTableMap.put(name, entityNames);
            }
            NodeList recordColumn = docTable.getElementsByTagName("recordTable");
            List recordTableList = new ArrayList();
            for(int i=0; i<recordColumn.getLength(); i++)
            {
                String name = recordColumn.item(i).getAttributes().getNamedItem("name").getNodeValue();
                recordTableList.add(name); 
            }
            configCustomTable.put("configTable", configTableMap);
            configCustomTable.put("recordTable", recordTableList); 
            customTable.put(zrHandler.getCurrentHelpdeskID(), configCustomTable);
        }
        return configCustomTable;
    }
    
    /**
     * Builds, but does not run, the query for a module's pending add and update keys stamped
     * before now. The same timestamp is returned as ClearListTime, which isPKvalueAlreadyExists
     * later reads back through DataSyncer's clear list, so changes arriving during the upload are
     * queued again.
     */
    public HashMap getAddedAndModifiedRecords(long moduleid, String moduleName) throws Exception {
        HashMap moduleValues = new HashMap();
        
        Long clearListTime = System.currentTimeMillis();
        
        String tableName = null;
        if(aqb.isUniquePKModule(moduleName))
        {
            tableName = "PendingUniquePKModuleRecords";
        }
        else
        {
            tableName = "PendingUploadRecords";
        }
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(new Column(tableName,"PKCOLUMNVALUE"));
        
        // The operation filters are or-ed first, then and-ed with the module and time filters.
        Criteria criteria = (new Criteria (Column.getColumn(tableName, "OPERATIONID"), ZRMEHandlerConstant.OPERATION_ADD,com.adventnet.ds.query.QueryConstants.EQUAL));
        criteria = criteria.or (new Criteria (Column.getColumn(tableName, "OPERATIONID"), ZRMEHandlerConstant.OPERATION_UPDATE,com.adventnet.ds.query.QueryConstants.EQUAL));
        criteria = criteria.and (new Criteria (Column.getColumn(tableName,"MODULEID"), moduleid,com.adventnet.ds.query.QueryConstants.EQUAL));
                
        criteria = criteria.and(new Criteria (Column.getColumn(tableName,"OPERATIONTIME"), clearListTime, com.adventnet.ds.query.QueryConstants.LESS_THAN));
        sq.setCriteria(criteria);

        moduleValues.put("REGULARSYNCQUERY", sq);
        moduleValues.put("ClearListTime", clearListTime);
        
        return moduleValues;
    }
    
    /**
     * Turns pending ID rows for a module, stamped before operationTime, into one subquery of
     * affected record keys. Repeated (table, column, key) triples are skipped. Each table.column
     * gets one criterion, and the criteria are or-ed. In API mode the query selects the base
     * table's primary key, limited by the created-time and entity filters, and joins each
     * referenced table. Otherwise it is the module's generated query trimmed to its primary key
     * column. The result is null when no row survives.
     */
    public SelectQuery subQueryPendingStaticIDRecords(Long moduleID,boolean isAPI, Long operationTime) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("PendingStaticIDRecords"));
        sq.addSelectColumn(Column.getColumn("PendingStaticIDRecords","ID"));
        sq.addSelectColumn(Column.getColumn("PendingStaticIDRecords","COLUMNNAME"));
        sq.addSelectColumn(Column.getColumn("PendingStaticIDRecords","TABLENAME"));
        sq.addSelectColumn(Column.getColumn("PendingStaticIDRecords","PKCOLUMNVALUE"));
        sq.addSelectColumn(Column.getColumn("PendingStaticIDRecords","COLUMNALIAS"));
        
        Criteria c = new Criteria(Column.getColumn("PendingStaticIDRecords", "MODULEID"),moduleID,com.adventnet.ds.query.QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("PendingStaticIDRecords", "OPERATIONTIME"),operationTime, com.adventnet.ds.query.QueryConstants.LESS_THAN));
        sq.setCriteria(c);
    
        DataObject daob = zrHandler.getDataObject(sq);

        Iterator<Row> rowItr = daob.getRows("PendingStaticIDRecords");
        int itrCount = 0;
        SelectQuery subQuery = null;
        // When the integrated-module map gives no name for this ID, the name is taken from
        // tableModeler.
        String moduleName = (String)DataModeler.getIntegModules().get(moduleID);
        if(moduleName == null)
        {
            moduleName = tableModeler.getModuleName(moduleID);
        }
        List<Object[]> columnDetailsList = new ArrayList<>(); 
        HashMap<String, Criteria> criteriaMap = new HashMap<>();
        QueryGenerator q = null;
        
        while(rowItr.hasNext())
        {
            Row row = rowItr.next();
            String tableName = row.getString("TABLENAME");
            String columnName = row.getString("COLUMNNAME");
            Long pkColumnValue = row.getLong("PKCOLUMNVALUE");
            String columnAlias = row.getString("COLUMNALIAS");
            
            if(isAPI)
            {
                // API rows whose table or column no longer exists in the schema are skipped before
                // counting, so they never start the query.
                TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                if(tableDefinition == null || tableDefinition.getColumnDefinitionByName(columnName) == null)
                {
                    continue;
                }
            }
            Object[] columnDetails = {tableName,columnName,pkColumnValue};
            
            final boolean columnTableValueCheck = columnDetailsList.stream().anyMatch(columnDel -> Arrays.equals(columnDel, columnDetails));
            
            if(!columnTableValueCheck)
            {
                columnDetailsList.add(columnDetails);
                // The query is set up by the first surviving row, and that row's alias is the
                // first non-key field of the generated query.
                if(itrCount == 0){
                    if(isAPI)
                    {
                        String baseTable = apiManager.getParamValueForApiBased(moduleName, "baseTable");
                        subQuery = new SelectQueryImpl(new Table(baseTable));
                        String apiName = apiManager.getApiName(moduleName);
                        TableDefinition baseTableObj    = MetaDataUtil.getTableDefinitionByName(baseTable);
                        String basePkColumnName = (String)baseTableObj.getPrimaryKey().getColumnList().get(0);
                        subQuery.addSelectColumn(new Column(baseTable, basePkColumnName));
                        // API subqueries start from the module's created-time column being at or
                        // after the configured FromDate; custom modules are also limited to their
                        // own entity ID.
                        Criteria commonCriteria = new Criteria(new Column(baseTable, zrHandler.getColumnNameByEntity(apiName, apiManager.getParamValueForApiBased(moduleName, "criteriaCreatedTime"))), Long.valueOf(Long.parseLong(ConfigurationInterface.getConfigDetails("FromDate"))), com.adventnet.ds.query.QueryConstants.GREATER_EQUAL);
                        if(apiManager.isCustomModule(moduleName))
                        {
                            commonCriteria = commonCriteria.and(new Criteria(new Column(baseTable, "ENTITY_ID"), zrHandler.getEntityId(apiName), com.adventnet.ds.query.QueryConstants.EQUAL));
                        }
                        subQuery.setCriteria(commonCriteria);
                    }
                    else
                    {
                        ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);
                        Map mapPKColumn = moduleObj.tableDetails.get(moduleObj.baseTable).otherDetails;
                        q = new QueryGenerator(moduleName);
                        String pkColumn = (String)mapPKColumn.get("pkColumn");
                        String[] ary = {pkColumn, columnAlias};
                        q.addFields(ary);
                    }
                }
                if(isAPI)
                {
                    String baseTable = apiManager.getParamValueForApiBased(moduleName, "baseTable");
                    int size = subQuery.getTableList().size();
                    boolean checkTable = false;
                    for(int i = 0; i< size; i++)
                    {
                        if(tableName.equals(((Table)subQuery.getTableList().get(i)).getTableAlias()))
                        {
                            checkTable = true;
                        }
                    }
                    // Each non-base table is joined once through a suitable foreign key; the
                    // table-alias check prevents joining it twice.
                    if(!baseTable.equals(tableName) && !checkTable)
                    {
                        QueryConstructor.addJoin(subQuery, tableName, QueryConstructor.getSuitableFK(baseTable, tableName), true);
                    }
                }
                else
                {
                    // Later rows add their alias by copying the current field array with one more
                    // slot, because addFields takes the whole list.
                    if(itrCount != 0)
                    {            
                        String[] newValueArray = new String[q.getFields().length + 1];
                        System.arraycopy(q.getFields(), 0, newValueArray, 0, q.getFields().length);
                        newValueArray[newValueArray.length-1] = columnAlias;
                        q.addFields(newValueArray);
                    }
                }
                // Keys for one column merge into one criterion. For example, keys 5, 9 and 12 for
                // T.c give EQUAL 5, then IN [5, 9], then IN [5, 9, 12].
                if(!criteriaMap.containsKey(tableName+'.'+ columnName))
                {
                    criteriaMap.put(tableName+'.'+ columnName, new Criteria(new Column(tableName, columnName), pkColumnValue, com.adventnet.ds.query.QueryConstants.EQUAL));
                }
                else
                {
                    Object[] newValueArray = null;
                    Criteria criteria = (Criteria)criteriaMap.get(tableName+'.'+ columnName);
                    Object value = criteria.getValue();
                    if(value.getClass().isArray())
                    {
                        Object[] arrayObj = (Object[]) value;
                        newValueArray = new Object[arrayObj.length + 1];
                        System.arraycopy(arrayObj, 0, newValueArray, 0, arrayObj.length);
                        newValueArray[newValueArray.length-1] = pkColumnValue;
                    }
                    else
                    {
                        newValueArray = new Object[]{value, pkColumnValue};
                    }
                    criteriaMap.put(tableName+'.'+ columnName, new Criteria(new Column(tableName, columnName), newValueArray, com.adventnet.ds.query.QueryConstants.IN));
                }
            }
            itrCount++;
        }
        Iterator<Criteria> criteriaItr = criteriaMap.values().iterator();
        Criteria cri = null;
        while(criteriaItr.hasNext())
        {
            if(cri != null)
            {
                cri = cri.or(criteriaItr.next());
            }
            else
            {
                cri = criteriaItr.next();
            }
        }
        if(cri != null)
        {            
            if(!isAPI)
            {
                subQuery = q.getSelectQuery();
                subQuery.setCriteria(cri);
            }
            else
            {
                subQuery.setCriteria(subQuery.getCriteria().and(cri));
            }
        }          
        // Aliases were selected only so the query builder would join their tables; every select
        // column except the module's primary key is removed so the subquery returns one column.
        if(isAPI == false && subQuery != null)
        {            
            List selectCols = subQuery.getSelectColumns();
            ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);
            Map mapPKColumn = moduleObj.tableDetails.get(moduleObj.baseTable).otherDetails;
            Iterator iterator = selectCols.iterator();
            while(iterator.hasNext())
            {
                Column col = (Column)iterator.next();
                if(col.getColumnAlias().equals(mapPKColumn.get("pkColumn")) == false)                                                                                          
                {
                    subQuery.removeSelectColumn(col);
                }
            }  
        }
        
        return subQuery;
    }
    
    /**
     * Applies each pending rename to the synced data and deletes the rows it handled. Rows are
     * read oldest first, so chained renames such as A to B then B to C leave the data at C. Rows
     * for disabled modules are neither applied nor deleted.
     */
    public void updateModifiedConfigRecords() throws Exception
    {                                   
        HashMap modules = TableModeler.getInstance().getZRIntegModulesKeyWithModuleID();
        SelectQuery sq = new SelectQueryImpl(new Table("PendingStaticDataRecords"));
        sq.addSelectColumn(new Column("PendingStaticDataRecords","*" ));
        
        SortColumn sortCln = new SortColumn(Column.getColumn("PendingStaticDataRecords", "OPERATIONTIME"), true);
        sq.addSortColumn(sortCln);
    
        DataObject daob = zrHandler.getDataObject(sq);

        Iterator md = daob.getRows("PendingStaticDataRecords");    
        List deletedList = new ArrayList();
        try 
        {   
            while(md.hasNext())
            {
                Row row = (Row)md.next();
                long moduleid = (Long)row.get("IMPACTMODULEID");
                String oldValue = (String)row.get("PRE_VALUE");
                // Stored boolean text is turned into the Yes/No form before matching, for both old
                // and new values.
                if("false".equalsIgnoreCase(oldValue))
                {
                    oldValue = "No";
                }
                else if("true".equalsIgnoreCase(oldValue))
                {
                    oldValue = "Yes";
                }
                String newValue = (String)row.get("NEW_VALUE");
                if("false".equalsIgnoreCase(newValue))
                {
                    newValue = "No";
                }
                else if("true".equalsIgnoreCase(newValue))
                {
                    newValue = "Yes";
                }
                String columName = (String)row.get("ALIAS_NAME");

                String moduleName = (String)modules.get(moduleid);
                if(DataModeler.isModuleEnabled(moduleName))
                {     
                    HashMap columnValues = new HashMap();

                    columnValues.put(columName, newValue);

                    // The criteria string quotes the alias in double quotes and the value in
                    // single quotes; for example, alias Status with old value O'Neil gives
                    // "Status"='O''Neil'. Related aliases are and-ed on in the same form.
                    String criteria = "\""+ columName +"\"='"+ quoteCriteriaValue(oldValue) +"'";
                    if(row.get("REFERTOALIAS1") != null)
                    {   
                        String lookupColumn = (String)row.get("REFERTOALIAS1");
                        String lookupValue = (String)row.get("REFERTOVALUE1");
                        criteria += " and \""+lookupColumn +"\"='"+ quoteCriteriaValue(lookupValue) +"'";
                    }
                    if(row.get("REFERTOALIAS2") != null)
                    {   
                        String lookupColumn2 = (String)row.get("REFERTOALIAS2");
                        String lookupValue2 = (String)row.get("REFERTOVALUE2");
                        criteria += " and \""+lookupColumn2 +"\"='"+ quoteCriteriaValue(lookupValue2) +"'";
                    }                 
                    // An empty new value is not sent, but its row is still queued for deletion.
                    if(!"".equals(newValue))
                    {
                        DataSyncer.updateData(moduleName, columnValues, criteria);
                    }
                    deletedList.add(row.get("ID"));
                }
            }
        }
        catch(ServerException se)
        {
            IntegrationException it = new IntegrationException(6006);
            ZRLogger.log(Level.INFO, "Invalid zoho reports credentials are configured, please check the Zoho User email , Auth Token key and proxy details", se);
            throw it;
        }
        catch(UnknownHostException uhe)
        {
            IntegrationException it = new IntegrationException(6002);
            ZRLogger.log(Level.INFO, "No network connection found. An Internet connection is required for this application to work", uhe);
            throw it;
        }
        catch(Exception e) 
        {
            ZRLogger.log(Level.INFO, "Error in updating modified admin records at Zoho Analytics", e);
            throw new Exception("Error in updating modified admin records at Zoho Analytics");
        }
        finally
        {  
            // Runs after a failure too, so rows applied before the failing one are deleted, and
            // the failing row and later rows stay for the next run.
            if(deletedList.size()!=0)
            {
                deleteConfigRecords(deletedList);
            }  
        }      
    } 

    
    /**
     * Doubles each single quote for the SQL-style criteria string. A null value returns null,
     * which string concatenation writes as the text null.
     */
    private static String quoteCriteriaValue(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Deletes the pending ID rows for a table column within one module, for callers that remove
     * that column.
     */
    public void removeDeleteColEntriesInPSR(String tableName, String columnName, String moduleName) throws Exception
    {
        Criteria deleteCri = new Criteria(new Column("PendingStaticIDRecords", "TABLENAME"), tableName, com.adventnet.ds.query.QueryConstants.EQUAL);
        deleteCri = deleteCri.and(new Criteria(new Column("PendingStaticIDRecords", "COLUMNNAME"), columnName, com.adventnet.ds.query.QueryConstants.EQUAL));
        deleteCri = deleteCri.and(new Criteria(new Column("PendingStaticIDRecords", "MODULEID"), DataModeler.getIntegModules().get(moduleName), com.adventnet.ds.query.QueryConstants.EQUAL));
        zrHandler.deleteData(deleteCri);
    }
    /**
     * Rewrites COLUMNALIAS on pending ID rows for a table column within one module, so rows queued
     * before an alias rename still find their column.
     */
    public void updateRenameColEntriesInPSR(String tableName, String columnName, String columnAlias, String moduleName) throws Exception
    {
        Criteria updateCri = new Criteria(new Column("PendingStaticIDRecords", "TABLENAME"), tableName, com.adventnet.ds.query.QueryConstants.EQUAL);
        updateCri = updateCri.and(new Criteria(new Column("PendingStaticIDRecords", "COLUMNNAME"), columnName, com.adventnet.ds.query.QueryConstants.EQUAL));
        updateCri = updateCri.and(new Criteria(new Column("PendingStaticIDRecords", "MODULEID"), DataModeler.getIntegModules().get(moduleName), com.adventnet.ds.query.QueryConstants.EQUAL));
        UpdateQuery updateQuery = new UpdateQueryImpl("PendingStaticIDRecords");
	updateQuery.setUpdateColumn("COLUMNALIAS",columnAlias);
        updateQuery.setCriteria(updateCri);
        zrHandler.executeUpdateQuery(updateQuery);
    } 
    /**
     * Deletes pending rename rows by ID; the only caller passes a non-empty list.
     */
    void deleteConfigRecords(List deletedList) throws Exception
    {  
        Criteria criteria = new Criteria(Column.getColumn("PendingStaticDataRecords", "ID"), deletedList.toArray(),com.adventnet.ds.query.QueryConstants.IN);
        zrHandler.deleteData(criteria);
    }
    
    /**
     * Reads UDF_config_table elements from DynamicModuleList.xml as table name to identifying
     * column. addToNotificationRecord uses it to map an option row to its field.
     */
    Map getPickListDetails() throws Exception
    {
        Map pickListTable = (Map)pickListMap.get(zrHandler.getCurrentHelpdeskID());
        if(pickListTable == null)
        {
           pickListTable = new HashMap();
           Document docTable = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, File.separator +"sdp"+ File.separator + "DynamicModuleList.xml"));
           NodeList column = docTable.getElementsByTagName("UDF_config_table");
           
           for(int i=0; i<column.getLength(); i++)
           {
               String name = column.item(i).getAttributes().getNamedItem("name").getNodeValue();
               String fieldName = column.item(i).getAttributes().getNamedItem("column_name").getNodeValue();
               pickListTable.put(name, fieldName);
           }
           pickListMap.put(zrHandler.getCurrentHelpdeskID(), pickListTable);
        }
        return pickListTable;     
    }
    
    /**
     * True only when every table in the batch is in the ignore set; an empty batch also gives true
     * (0 equals 0). Null names count as not ignored, and any exception gives false.
     */
    public Boolean checkTableToIgnoreZR(DataObject addedObj)
    {
        int ignoredTableCount = 0;
        try 
        {
            List<String> tableList = addedObj.getTableNames();
            for( int t = 0 ; t < tableList.size(); t++ )
            {
                String tableName = tableList.get(t);           
                if(tableName != null && ignoredTables.contains(tableName.toLowerCase()))
                {
                    ignoredTableCount++;
                }
            }
            return (tableList.size() == ignoredTableCount);  
        }
        catch(Exception e)
        {
            ZRLogger.log(Level.INFO,"Exception while checking ZRIgnoreTables ",e);
        }
        return false;
    }

    public void recordModifiedZRData(DataObject dObj,Row involvedRow,Long operation)throws Exception
    {
        // Nothing is recorded while a helpdesk is being created or deleted, or unless the user
        // transaction is active.
        if(!MDHSettings.getInstance().isHelpDeskCreationInProcess() && !MDHSettings.getInstance().isHelpDeskDeletionInProcess())
        {
            Long helpDeskID = MDHThreadLocal.getHelpdesk();                         

            if(zrHandler.getDBUserTransaction().getStatus() == Status.STATUS_ACTIVE)
            {
                // With no helpdesk on the thread the batch is not recorded; it is only logged at
                // FINE when any of its tables is outside the ignore set.
                if(helpDeskID == null)
                {            
                    if(!checkTableToIgnoreZR(dObj))             
                        ZRLogger.log(Level.FINE,"ZR While Recording for tables MDHTHREADLOCAL IS NULL {0}",dObj.toString()); 
                }
                else
                {                
                    // A negative helpdesk ID means the change applies to every helpdesk. Each one
                    // is set on the thread in turn so the per-helpdesk caches and module maps
                    // match, and the finally block restores the original ID and validation flag
                    // even when recording throws.
                    if(helpDeskID < 0)
                    {         
                        try
                        {
                            MDHThreadLocal.setUserSkipValidation(true);
                            // record the change for every helpdesk
                            Iterator<Long> helpDeskDetails = MDHSettings.getInstance().getHelpdeskDetails().keySet().iterator();
                            while(helpDeskDetails.hasNext()) {
                                MDHThreadLocal.setHelpdeskId(helpDeskDetails.next());
                                if("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled()) 
                                {
                                    if(ZRMEHandlerConstant.OPERATION_UPDATE == operation)
                                    {          
                                        addToNotificationRecord(dObj);
                                    }
                                    else if(ZRMEHandlerConstant.OPERATION_DELETE == operation)
                                    {
                                        recordDeletedRecords(involvedRow, dObj);        
                                    }                   
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            ZRLogger.log(Level.INFO,"Exception while recording ZR Module Data Change under ESM Directory ",e);
                            throw e;
                        }
                        finally
                        {
                            MDHThreadLocal.setHelpdeskId(helpDeskID);
                            MDHThreadLocal.setUserSkipValidation(false);
                        }
                    }
                    else
                    {
                        // For one helpdesk, recording also needs a running upload or regular sync,
                        // and it is skipped when the IGNORE_ASSET_DATA thread info is set.
                        if(("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled()) && MDHThreadLocal.getAdditionalInfo("IGNORE_ASSET_DATA") == null)
                        { 
                            if(ZRMEHandlerConstant.OPERATION_UPDATE == operation)
                            {    
                                addToNotificationRecord(dObj);
                            }
                            else if(ZRMEHandlerConstant.OPERATION_DELETE == operation)
                            {
                                recordDeletedRecords(involvedRow, dObj);        
                            }
                        }
                    }
                }
            }
        }
    }
}
