/*
 * Keeps the reporting data model in step with user-defined fields and custom configuration
 * modules. updateZRAdditionalFields handles a single field add, rename or delete, and
 * populateModuleAdditionalFields rebuilds one or all modules from the ColumnAliases table. Both
 * send plain fields to DataModeler as columns, and pick-list style reference fields to
 * addNewTables or, when the module does not exist yet, to addNewModule, which builds the whole
 * module JSON. Reference fields live as joined tables aliased tableName_fieldId, and removeTables
 * drops them by the same naming. The XML methods add, update or remove entity entries in three
 * configuration files, then refresh DataRecorder and the ServiceDeskUtil entity details.
 */
package com.calvodex.zrmeinteg.sdputils;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.recorder.DataRecorder;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.NodeList;

/**
 * Holds no per-call state: every method reads and changes the model through the shared DataModeler
 * and the ServiceDeskUtil lookups.
 */
public class ZRUDFHandler {

	private static ZRUDFHandler					zrudfHandler	= null;
	private DataModeler							dataModeler	= null;
	private static ServiceDeskUtil				sdUtil			= null;
	private Map<Long, List>						ignoreList		= null;
	private static com.calvodex.zrmeinteg.common.IntegCommonUtil	commonUtil		= null;

	/**
	 * Creates the instance on the first call and only then sets the static sdUtil and commonUtil
	 * that the instance methods use. The constructor is private, so this is the only way to get an
	 * instance and the helpers are set before any instance method runs.
	 */
	public static ZRUDFHandler getInstance() throws Exception {
		if (zrudfHandler == null) {
			zrudfHandler = new ZRUDFHandler();
			sdUtil = ServiceDeskUtil.getInstance();
			commonUtil = com.calvodex.zrmeinteg.common.IntegCommonUtil.getInstance();
		}
		return zrudfHandler;
	}

	private ZRUDFHandler() throws Exception {
		ignoreList = new HashMap<Long, List>();
		dataModeler = DataModeler.getInstance();
	}

	/**
	 * Shorthand for fields that are not reference fields: referenceName and fieldId are passed on
	 * as null.
	 */
	public void updateZRAdditionalFields(String tableName, String colName, String aliasName, boolean isCommon, String dataType, String operation) throws Exception {
		updateZRAdditionalFields(tableName, colName, aliasName, isCommon, dataType, operation, null, null);
	}
	
	public void updateZRAdditionalFields(String tableName, String colName, String aliasName, boolean isCommon, String dataType, String operation, String referenceName, Long fieldId)
			throws Exception {
		// Starting module name for the table. The checks below replace it for integrated modules,
		// and when it stays null every later step is skipped.
		String moduleName = ServiceDeskUtil.getInstance().getZRModuleName(tableName);
		String parentTable = null;
		boolean isRename = false;
		// Looked up before the Assets, Workstations and Software Licenses branches replace
		// tableName, so the dynamic-list checks below always use the name the caller passed.
		String srTableName = sdUtil.getTableNameInLoadUDFDynamicModulesList(tableName);
		HashMap integratedModules = DataModeler.getIntegModules();
		if (integratedModules.get("Change") != null && "Change_Fields".equalsIgnoreCase(tableName)) {
			parentTable = "ChangeDetails";
			moduleName = "Change";
		}
		if (integratedModules.get("Project") != null && "Project_Fields".equalsIgnoreCase(tableName)) {
			parentTable = "ProjectDetails";
			moduleName = "Project";
		}
		if (integratedModules.get("WorkLog") != null && MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields").equalsIgnoreCase(tableName)) {
			parentTable = "ChargesTable";
			moduleName = "WorkLog";
		}

		// Unlike Change, Project and WorkLog, these three modules swap the field table for the
		// module's own table (Resource_Fields becomes Resources). Columns and join aliases are
		// then built on that table.
		if (integratedModules.get("Assets") != null && "Resource_Fields".equalsIgnoreCase(tableName)) {
			tableName = "Resources";
			moduleName = "Assets";
		}
		if (integratedModules.get("Workstations") != null && "Workstation_Fields".equalsIgnoreCase(tableName)) {
			tableName = "SystemInfo";
			moduleName = "Workstations";
		}
		if (integratedModules.get("Software Licenses") != null && "SoftwareLicense_Fields".equalsIgnoreCase(tableName)) {
			tableName = "SoftwareLicenses";
			moduleName = "Software Licenses";
		}
		// After this block dataType is null, a ZR date type from TableModeler, or one of the four
		// select types. The select types survive only for tables in the UDF dynamic list, and null
		// makes the add path create a plain untyped column.
		if ("Date".equalsIgnoreCase(dataType) || "Date/Time Field".equalsIgnoreCase(dataType) || "Date/Time".equalsIgnoreCase(dataType)) {
			dataType = TableModeler.getInstance().getZRDataType(dataType);
		} else if ("MultiSelect".equalsIgnoreCase(dataType) || "Pick List".equals(dataType) || "CheckBox".equals(dataType) || "Radio".equals(dataType)) {
			if (!sdUtil.loadUDFDynamicTableList().containsKey(srTableName)) {
				dataType = null;
			}
		} else {
			dataType = null;
		}

		if (moduleName != null && "rename".equalsIgnoreCase(operation)) {
			isRename = true;
		}
		// A rename runs as a delete of the old column followed by the add block below, so both
		// blocks run for it. Reference fields lose their join tables, and plain fields lose their
		// column, found by alias.
		if (moduleName != null && "delete".equalsIgnoreCase(operation) || isRename) {
			if (sdUtil.loadUDFDynamicTableList().containsKey(srTableName) && dataType != null && (dataType.equals("MultiSelect") || dataType.equals("Pick List") || dataType.equals("Radio") || dataType.equals("CheckBox"))) { // REFERENCE ENTITY FIELD
				removeTables(tableName, moduleName, referenceName, fieldId);
			} else { // REGULAR UDF FIELD
				String commonAliasName = aliasName;
				// On rename aliasName already holds the new alias, so the old one is read from the
				// AQB module details by matching the column name. If several columns match, the
				// last one wins; if none matches, the passed alias is used.
				if (isRename) {
					ModuleDetails moduleObj = AQBManager.getInstance().getModuleDetails(moduleName);
					Map columns = moduleObj.tableDetails.get(tableName).columns;
					for (Object col : columns.values()) {
						if (col instanceof ColumnDetails) {
							ColumnDetails columnDetails = (ColumnDetails) col;
							if (columnDetails.name.equals(colName)) {
								commonAliasName = columnDetails.alias;
							}
						}
					}
				}
				dataModeler.removeColumn(moduleName, tableName, commonAliasName);
			}
		}

		// The two-argument check takes no table name. A clash gets the configured UDF_FIELD_SUFFIX
		// appended after a space: for example, alias Cost with suffix X becomes "Cost X".
		if (moduleName != null && dataModeler.isColumnExists(moduleName, aliasName)) { // CHECK SUBSEQUENT FIELD IS EXISTED OR NOT
			aliasName = aliasName + " " + ConfigurationInterface.getInstance().getPropertyValue("UDF_FIELD_SUFFIX");
		}

		if (moduleName != null && "add".equalsIgnoreCase(operation) || isRename) {

			// With the module present, the field is added into it: plain and date fields as a
			// column (typed only for dates), reference select fields as joined tables.
			if (dataModeler.isModuleExists(moduleName)) {
				if (dataType == null) {
					dataModeler.addNewColumn(moduleName, tableName, aliasName, colName);
				} else if (dataType != null && sdUtil.loadUDFDynamicTableList().containsKey(srTableName) && ("MultiSelect".equals(dataType) || "Pick List".equals(dataType) || "CheckBox".equals(dataType) || "Radio".equals(dataType))) {
					addNewTables(moduleName, tableName, aliasName, colName, dataType, fieldId, referenceName);
				} else {
					dataModeler.addNewColumn(moduleName, tableName, aliasName, colName, dataType);
				}
			} else {
				if ("Change".equalsIgnoreCase(moduleName)) { // NO NEED FOR CHANGE MODULE TO ADD AGAIN
				} else {
					// For other modules the field becomes a one-column list handed to
					// addNewModule, which creates the module only when the table is in the UDF
					// dynamic list. A null referenceName or fieldId leaves its key out, because
					// JSONObject.put with null drops the key, and addNewModule then reads the name
					// as "null".
					JSONObject column = new JSONObject();
					column.put("alias", aliasName);
					column.put("name", colName);
					if (sdUtil.loadUDFDynamicTableList().containsKey(srTableName) && ("MultiSelect".equalsIgnoreCase(dataType) || "Pick List".equals(dataType) || "CheckBox".equals(dataType) || "Radio".equals(dataType))) {
						column.put("entityName", referenceName);
						column.put("field_id", fieldId);
					}
					if (dataType != null) {
						column.put("type", dataType);
					}
					column.put("lookup", false);
					JSONArray columnList = new JSONArray();
					columnList.put(column);
					addNewModule(moduleName, tableName, columnList);
				}
			}
		}

		// Multi-value fields also have recorder entries keyed by the join alias and by the first
		// primary-key column of the referenced table; these are renamed or removed here to match
		// the model change. Example: Change_Fields with field id 42 gives Change_Fields_42, or
		// Change_Fields_42_42 for site and cm_ references.
		if (moduleName != null && sdUtil.loadUDFDynamicTableList().containsKey(srTableName) && ("MultiSelect".equalsIgnoreCase(dataType) || "CheckBox".equals(dataType))) {
			String tempTableName = tableName + "_" + fieldId;
			HashMap entity = null;
			// The entity list entry is used when the reference name is known there; otherwise the
			// UDF dynamic table entry is used.
			if (referenceName != null && sdUtil.loadEntityList().containsKey(referenceName)) {
				entity = (HashMap) sdUtil.loadEntityList().get(referenceName);
			} else {
				entity = (HashMap) sdUtil.loadUDFDynamicTableList().get(srTableName);
			}
			String columnName = (String) MetaDataUtil.getTableDefinitionByName((String) entity.get("table_name")).getPrimaryKey().getColumnList().get(0);
			if (referenceName != null && (referenceName.equals("site") || referenceName.startsWith("cm_"))) {
				tempTableName = tableName + "_" + fieldId + "_" + fieldId;
			}
			if (isRename) {
				DataRecorder.getInstance().updateRenameColEntriesInPSR(tempTableName, columnName, aliasName, moduleName);
			} else if ("delete".equalsIgnoreCase(operation)) {
				DataRecorder.getInstance().removeDeleteColEntriesInPSR(tempTableName, columnName, moduleName);
			}
		}
	}

	/**
	 * Drops the join tables a reference field added: always the alias tableName_fieldId, and for
	 * site or cm_ references also tableName_fieldId_fieldId, the alias addNewTables gives a table
	 * joined through an intermediate one. For example, Resources with field 7 drops Resources_7
	 * and, for site, Resources_7_7.
	 */
	public void removeTables(String tableName, String moduleName, String referenceName, Long fieldId) throws Exception {
		dataModeler.removeTable(moduleName, tableName + "_" + fieldId);
		if (referenceName != null && (referenceName.equals("site") || referenceName.startsWith("cm_"))) {
			dataModeler.removeTable(moduleName, tableName + "_" + fieldId + "_" + fieldId);
		}
	}

	/**
	 * Adds the joined tables for one reference select field to an existing module. Site, or a
	 * custom module whose entity table differs from its identifier field's table, first gets an
	 * intermediate table as tableName_fieldId, with the final table hanging off it as
	 * tableName_fieldId_fieldId. Fields without a known entity join the table recorded for the
	 * field's UDF dynamic module.
	 */
	public void addNewTables(String moduleName, String tableName, String aliasName, String columnName, String type, Long fieldId, String entityName) throws Exception {
		HashMap entity = null;
		if (entityName != null && sdUtil.loadEntityList().containsKey(entityName)) {
			entity = (HashMap) sdUtil.loadEntityList().get(entityName);
			Field idField = Entity.getByName(entityName).getIdentifierField();
			if (entityName.equals("site") || (CustomModuleUtil.getModuleDetails(entityName).isCustomModule() && !entity.get("table_name").equals(idField.getTableName()))) {
				if (CustomModuleUtil.getModuleDetails(entityName).isCustomModule()) {
					// The intermediate table has no columns and is joined on the UDF column. The
					// identifier field's column then becomes the join column for the final table.
					dataModeler.addNewTable(moduleName, idField.getTableName(), new JSONArray(), tableName, tableName + "_" + fieldId, columnName);
					columnName = idField.getColumnName();
				} else {
					// For site the entity table is the intermediate one. The final join uses the
					// entity's column_name, with the table taken from the separate entityName-sd
					// entry.
					dataModeler.addNewTable(moduleName, entity.get("table_name").toString(), new JSONArray(), tableName, tableName + "_" + fieldId, columnName);
					columnName = entity.get("column_name").toString();
					entity = (HashMap) sdUtil.loadEntityList().get(entityName + "-sd");
				}
				// Makes the final table a child of the intermediate alias. With field id 7 on
				// Resources, the final alias becomes Resources_7_7.
				tableName = tableName + "_" + fieldId;
			}
		} else {
			entity = (HashMap) sdUtil.loadUDFDynamicTableList().get(ServiceDeskUtil.getInstance().getTableNameInLoadUDFDynamicModulesList(tableName));
		}
		JSONObject column = new JSONObject();
		column.put("name", entity.get("column_name").toString());
		column.put("alias", aliasName);
		// Multi-value fields collapse the joined values into one comma-separated string over the
		// final alias. For table T, field 7 and column NAME this gives STRING_AGG(CAST(T_7.NAME AS
		// VARCHAR),','); after the site step it reads T_7_7.NAME.
		if ("MultiSelect".equals(type) || "CheckBox".equals(type)) {
			column.put("formulaColumn", "STRING_AGG(CAST(" + tableName + "_" + fieldId + "." + entity.get("column_name").toString() + " AS VARCHAR),',')");
		}
		JSONArray columns = new JSONArray();
		columns.put(column);
		dataModeler.addNewTable(moduleName, entity.get("table_name").toString(), columns, tableName, tableName + "_" + fieldId, columnName);
	}

	/**
	 * Resolves a reference entity id stored in ColumnAliases or in column JSON to the entity's
	 * name through CustomModuleUtil.
	 */
	public String getEntityName(Long entityID) throws Exception {
		return CustomModuleUtil.getEntityName(entityID);
	}

	/**
	 * Creates a module from scratch for a field table in the UDF dynamic list and does nothing for
	 * other tables. The tables array holds, in order: each reference column's join tables, the
	 * field table with its plain columns, any listed parent tables, and the parent module's base
	 * table with a hidden created-time column. Table metadata such as the pk column, sync criteria
	 * and description is copied from the dynamic list entry.
	 */
	public void addNewModule(String moduleName, String tableName, JSONArray columnList) throws Exception {
		HashMap details = null;
		HashMap tableDetails;
		boolean isUDFModules = false;
		String srTableName = tableName;
		srTableName = sdUtil.getTableNameInLoadUDFDynamicModulesList(tableName);
		if (sdUtil.loadUDFDynamicTableList().containsKey(srTableName)) {
			tableDetails = sdUtil.loadUDFDynamicTableList();
			details = (HashMap) tableDetails.get(srTableName);
			isUDFModules = true;
		}
		// details is non-null only when the table is in the dynamic list, so inside this block
		// isUDFModules is always true.
		if (details != null) {
			JSONObject module = new JSONObject();
			module.put("name", moduleName);
			JSONArray tableArray = new JSONArray();
			module.put("tables", tableArray);
			JSONObject table = new JSONObject();
			table.put("name", tableName);
			table.put("pkColumn", details.get("pkColumn"));
			table.put("parentModule", details.get("parentModule"));
			table.put("regularSyncCriteria", details.get("regularSyncCriteria"));
			table.put("description", details.get("description"));
			table.put("createdTime", details.get("createdTime"));
			table.put("fullSyncCriteria", details.get("fullSyncCriteria"));
			if (isUDFModules) {
				table.put("concatQuery", details.get("concatQuery"));
				table.put("isMultiSelectTable", details.get("isMultiSelectTable"));
			}

			Iterator itr = columnList.iterator();
			JSONArray newColumnList = new JSONArray();
			// tableName is extended for a site column and restored from this copy at the end of
			// each iteration. Later columns and the tables after the loop therefore use the plain
			// name.
			String orginalTableName = tableName;
			while (itr.hasNext()) {

				JSONObject column = (JSONObject) itr.next();
				String type = column.optString("type", "");

				// Reference select columns become join tables and are left out of the field
				// table's own column list; every other column is kept as given.
				if (isUDFModules && ("MultiSelect".equalsIgnoreCase(type) || "Pick List".equals(type) || "Radio".equalsIgnoreCase(type) || "CheckBox".equalsIgnoreCase(type))) {

					Long entityID = column.optLong("entity_id", 0);
					String entityName = null;
					// "null" marks a missing name. Such a column needs a non-zero entity_id, which
					// is resolved to a name below; without either, the field's dynamic module
					// entry is used.
					entityName = column.optString("entityName", "null");

					HashMap entity = null;

					if ((entityID != 0 && entityID != null) || (!entityName.equals("null") && sdUtil.loadEntityList().containsKey(entityName))) {

						if (entityName.equals("null")) {
							entityName = getEntityName(entityID);
						}
						// For site the entity table is joined first as tableName_fieldId on the
						// column's name, and the column is redirected to the entity's column_name.
						// The site-sd entry then supplies the final join table, which gets the
						// alias tableName_fieldId_fieldId.
						if (entityName.equals("site")) {
							entity = (HashMap) sdUtil.loadEntityList().get(entityName);
							// table entry
							JSONObject referTable = new JSONObject();
							referTable.put("alias", tableName + "_" + column.get("field_id"));
							referTable.put("name", entity.get("table_name").toString());
							referTable.put("joinwith", column.getString("name"));
							referTable.put("parenttable", tableName);
							tableArray.put(referTable);
							// Now append entity table name and column name into the original column list object.
							tableName = tableName + "_" + column.get("field_id");
							column.put("name", entity.get("column_name").toString());
							entity = (HashMap) sdUtil.loadEntityList().get(entityName + "-sd");
						} else {
							entity = (HashMap) sdUtil.loadEntityList().get(entityName);
						}
					} else {
						entity = (HashMap) sdUtil.loadUDFDynamicTableList().get(srTableName);

					}

					String joinTableName = entity.get("table_name").toString();
					String joinColumnName = entity.get("column_name").toString();

					// The join entry is aliased tableName_fieldId, joined on the column's name
					// with the current tableName as parent, and exposes the referenced value under
					// the field's alias. Example: field id 12 on T yields alias T_12.
					JSONObject joinTable = new JSONObject();
					joinTable.put("alias", tableName + "_" + column.get("field_id"));
					joinTable.put("name", joinTableName);
					joinTable.put("joinwith", column.getString("name"));
					joinTable.put("parenttable", tableName);

					JSONObject aliasColumn = new JSONObject();
					aliasColumn.put("name", joinColumnName);
					aliasColumn.put("alias", column.getString("alias"));
					// As in addNewTables, multi-value columns collapse into a comma-separated
					// aggregate over the join alias.
					if ("CheckBox".equalsIgnoreCase(column.optString("type", "")) || "MultiSelect".equalsIgnoreCase(column.optString("type", ""))) {
						aliasColumn.put("formulaColumn", "STRING_AGG(CAST(" + tableName + "_" + column.get("field_id") + "." + joinColumnName + " AS VARCHAR),',')");
					}
					JSONArray columns = new JSONArray();
					columns.put(aliasColumn);
					joinTable.put("columns", columns);

					tableArray.put(joinTable);
					tableName = orginalTableName;
				} else {
					newColumnList.put(column);

				}
			}
			// General UDF Field - PK column details added here.
			JSONObject pkcolumn = new JSONObject();
			// The parent module must already be known to AQBManager; its base table supplies the
			// primary-key column and the created-time column used below.
			ModuleDetails moduleObj = AQBManager.getInstance().getModuleDetails((String) details.get("parentModule"));
			String baseTable = moduleObj.baseTable;
			// Tables not flagged multi-select carry the base table's first primary-key column,
			// aliased by the pkColumn detail, among their own columns; multi-select tables carry
			// it on the base table entry instead. The flag is compared as the string "true".
			if (!isUDFModules || !details.get("isMultiSelectTable").equals("true")) {
				pkcolumn.put("alias", details.get("pkColumn"));
				pkcolumn.put("name", MetaDataUtil.getTableDefinitionByName(baseTable).getPrimaryKey().getColumnList().get(0));
				newColumnList.put(pkcolumn);
			}
			table.put("columns", newColumnList);
			tableArray.put(table);
			// parentTable is a comma-separated list, and each name becomes a table entry under the
			// base table; for example, "A,B" adds A and B.
			if (isUDFModules && details.containsKey("parentTable")) {
				String parentTable = (String) details.get("parentTable");
				String parentTables[] = parentTable.split(",");
				for (String parTable : parentTables) {
					JSONObject tableJson = new JSONObject();
					tableJson.put("name", parTable);
					tableJson.put("parenttable", baseTable);
					tableArray.put(tableJson);
				}
			}
			// The base table's createdTime value is the key into its column map. The column found
			// there is added as a hidden date column, aliased by the createdTime detail.
			String createdTime = moduleObj.tableDetails.get(baseTable).createdTime;
			if (moduleName != null) {
				JSONObject column = new JSONObject();
				Map columns = moduleObj.tableDetails.get(baseTable).columns;
				ColumnDetails col = (ColumnDetails) columns.get(createdTime);
				column.put("alias", details.get("createdTime"));
				column.put("name", col.name);
				column.put("type", "date");
				column.put("hide", "yes");

				JSONArray columnArray = new JSONArray();
				columnArray.put(column);
				if (isUDFModules && details.get("isMultiSelectTable").equals("true")) {
					JSONObject pkColumn = new JSONObject();
					pkColumn.put("alias", details.get("pkColumn"));
					pkColumn.put("name", MetaDataUtil.getTableDefinitionByName(baseTable).getPrimaryKey().getColumnList().get(0));
					columnArray.put(pkColumn);

				}
				JSONObject table1 = new JSONObject();
				table1.put("name", baseTable);
				// The base table is attached under the field table, and the finished module JSON
				// goes to DataModeler in one call.
				table1.put("parenttable", tableName);
				table1.put("columns", columnArray);
				tableArray.put(table1);

				dataModeler.addNewModule(module);
			}
		}
	}

	/**
	 * Removes the whole module when the table has no non-encrypted ColumnAliases rows left for the
	 * given isCommon flag. A module that still has fields is kept, and a missing module is
	 * ignored.
	 */
	public void checkAndRemoveEmptyTableAtZRMEModules(String tableName, String moduleName, boolean isCommon) throws Exception {
		if (dataModeler.isModuleExists(moduleName)) {

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));

			Criteria c = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"), isCommon, QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("ColumnAliases", "IS_ENCRYPTED"), false, QueryConstants.EQUAL));
			sql.setCriteria(c);

			DataObject obj = ResourcesUtil.getInstance().get(sql);
			Iterator iter = obj.getRows("ColumnAliases");
			if (!iter.hasNext()) {
				dataModeler.removeModule(moduleName);
			}
		}
	}

	/**
	 * Rebuilds additional-field columns for one module, or for all when mName is AllModules, from
	 * every non-encrypted ColumnAliases row. Rows are mapped to a module by table name, grouped by
	 * module and table, and written by addingModules at the end. Reference select fields in
	 * modules that already exist are instead re-added at once.
	 */
	public void populateModuleAdditionalFields(String mName) throws Exception {
		HashMap supportingModules = DataModeler.getIntegModules();
		HashMap moduleDetails = new HashMap();
		HashMap tableDetails = new HashMap();

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));

		Criteria encryptedCriteria = new Criteria(Column.getColumn("ColumnAliases", "IS_ENCRYPTED"), false, QueryConstants.EQUAL);
		sql.setCriteria(encryptedCriteria);

		DataObject obj = ResourcesUtil.getInstance().get(sql);
		Iterator iter = obj.getRows("ColumnAliases");
		String parentTable = null;
		while (iter.hasNext()) {
			Row columnAliasRow = (Row) iter.next();
			String aliasName = (String) columnAliasRow.get("ALIASNAME");
			String tableName = (String) columnAliasRow.get("TABLENAME");
			String columnName = (String) columnAliasRow.get("COLUMNNAME");
			Long fieldId = columnAliasRow.getLong("COLUMNALIASESID");
			Long referenceEntityId = columnAliasRow.getLong("REFERENCE_ENTITY_ID");
			boolean isCommon = (boolean) columnAliasRow.get("IS_COMMON");
			String type = (String) columnAliasRow.get("FIELD_TYPE");
			String srTableName = sdUtil.getTableNameInLoadUDFDynamicModulesList(tableName);
			String moduleName = null;

			// Request takes every field table except Task_Fields, with the module name decided by
			// ServiceDeskUtil; the later checks can override that name for the integrated modules.
			if (("Request".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) && !tableName.equalsIgnoreCase("Task_Fields")) {
				moduleName = sdUtil.getZRModuleName(tableName);
			}
			// WorkLog is only checked when the task check fails, because the two are chained with
			// else.
			if (("Tasks".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) && tableName.equalsIgnoreCase("Task_Fields")) {
				moduleName = sdUtil.getZRModuleName(tableName);
			} else if (("WorkLog".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName))
					&& tableName.equalsIgnoreCase(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"))) {
				parentTable = "ChargesTable";
				moduleName = "WorkLog";
			}
			// Change, Project, Assets, Workstations and Software Licenses are mapped only when
			// DataModeler lists them as integrated modules; the WorkLog check above has no such
			// condition.
			if (("Change".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) && supportingModules.get("Change") != null && tableName.equalsIgnoreCase("Change_Fields")) {
				parentTable = "ChangeDetails";
				moduleName = "Change";
			}
			if (("Project".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) && supportingModules.get("Project") != null && tableName.equalsIgnoreCase("Project_Fields")) {
				parentTable = "ProjectDetails";
				moduleName = "Project";
			}
			if (("Assets".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) && supportingModules.get("Assets") != null && tableName.equalsIgnoreCase("Resource_Fields")) {
				parentTable = "Resources";
				moduleName = "Assets";
			}
			if (("Workstations".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) && supportingModules.get("Workstations") != null
					&& tableName.equalsIgnoreCase("Workstation_Fields")) {
				parentTable = "SystemInfo";
				moduleName = "Workstations";
			}
			if (("Software Licenses".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) && supportingModules.get("Software Licenses") != null
					&& tableName.equalsIgnoreCase("SoftwareLicense_Fields")) {
				parentTable = "SoftwareLicenses";
				moduleName = "Software Licenses";
			}

			// Rows with no module are skipped. Columns accumulate per module and per table, so
			// several fields of one table end up in one array.
			if (moduleName != null) {
				if (moduleDetails.get(moduleName) == null) {
					tableDetails = new HashMap();
					moduleDetails.put(moduleName, tableDetails);
				} else {
					tableDetails = (HashMap) moduleDetails.get(moduleName);
				}
				JSONArray columnArray = null;
				if (tableDetails.get(tableName) == null) {
					columnArray = new JSONArray();
					tableDetails.put(tableName, columnArray);
				} else {
					columnArray = (JSONArray) tableDetails.get(tableName);
				}
				JSONObject column = new JSONObject();
				// A reference field already in an existing module first loses its join tables, so
				// they can be added afresh below.
				if ((ServiceDeskUtil.getInstance().loadUDFDynamicTableList().containsKey(srTableName) && (type.equals("MultiSelect") || type.equals("Pick List")
						|| type.equals("Radio") || type.equals("CheckBox"))) && dataModeler.isModuleExists(moduleName)) {
					removeTables(tableName, moduleName, (referenceEntityId != null) ? getEntityName(referenceEntityId) : null, fieldId);
				}
				// A column already in this table under the same alias is removed first, so a
				// reload does not clash with itself in the module-wide check that follows.
				if (dataModeler.isColumnExists(moduleName, tableName, aliasName)) {
					dataModeler.removeColumn(moduleName, tableName, aliasName);
				}

				// A clash elsewhere in the module gives the field the configured suffix and
				// records tempName as the old alias plus 1; for example, Cost gets tempName Cost1.
				if (dataModeler.isColumnExists(moduleName, aliasName)) {
					column.put("tempName", aliasName + "1");
					aliasName = aliasName + " " + ConfigurationInterface.getInstance().getPropertyValue("UDF_FIELD_SUFFIX");
				}

				column.put("alias", aliasName);
				column.put("name", columnName);
				column.put("lookup", false);

				if ("Date".equalsIgnoreCase(type) || "Date/Time Field".equalsIgnoreCase(type) || "Date/Time".equalsIgnoreCase(type)) {
					column.put("type", TableModeler.getInstance().getZRDataType(type));
				} else if (sdUtil.loadUDFDynamicTableList().containsKey(srTableName) && (type.equals("MultiSelect") || type.equals("Pick List")
						|| type.equals("Radio") || type.equals("CheckBox"))) {
					// When the module exists, the join tables are added now and the column is not
					// collected. Otherwise entity_id, field_id and type stay on the column, so
					// addNewModule can build the joins later.
					if (dataModeler.isModuleExists(moduleName)) {
						addNewTables(moduleName, tableName, aliasName, columnName, type, fieldId, (referenceEntityId != null) ? getEntityName(referenceEntityId) : null);
						continue;
					}
					column.put("entity_id", referenceEntityId);
					column.put("field_id", fieldId);
					column.put("type", type);
				}
				columnArray.put(column);
			}
		}

		addingModules(moduleDetails);
	}

	/**
	 * Writes the collected columns module by module. The WorkLog dynamic field table, and
	 * Change_Fields under Change, always go through addColumns and never create a module. Every
	 * other table creates its module through addNewModule when it is missing (which only acts for
	 * tables in the UDF dynamic list) and otherwise has its columns added.
	 */
	private void addingModules(HashMap moduleDetails) throws Exception {
		Iterator it = moduleDetails.entrySet().iterator();
		Map.Entry pair = null;
		HashMap tableDetails = null;
		JSONArray columnArray = null;
		Iterator table = null;
		Map.Entry pairTable = null;
		while (it.hasNext()) {
			pair = (Map.Entry) it.next();
			String moduleName = (String) pair.getKey();
			tableDetails = (HashMap) pair.getValue();
			table = tableDetails.entrySet().iterator();
			while (table.hasNext()) {
				pairTable = (Map.Entry) table.next();
				String tableName = (String) pairTable.getKey();
				columnArray = (JSONArray) pairTable.getValue();

				if (MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields").equalsIgnoreCase(tableName) || ((moduleName.equalsIgnoreCase("Change") && tableName.equalsIgnoreCase("Change_Fields")))) {

					dataModeler.addColumns(moduleName, tableName, columnArray);

				} else {

					if (!dataModeler.isModuleExists(moduleName)) {
						addNewModule(moduleName, tableName, columnArray);
					} else if (dataModeler.isModuleExists(moduleName)) {
						dataModeler.addColumns(moduleName, tableName, columnArray);
					}
				}

			}
		}
	}

	/**
	 * Registers a custom configuration entity, or updates its registration when isUpdate is true,
	 * in three XML files under the helpdesk's zreports folder. It then refreshes DataRecorder's
	 * config list and the ServiceDeskUtil entity details. Nothing happens when that folder is
	 * absent, and each file is read, changed and written before the next one is read.
	 */
	public void updateCustomConfigurationEntriesInXml(String columnName, String entityName, String tableName, boolean isUpdate) throws Exception {

		if ((new File(SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk())).exists()) { //If MDH is already started.
			String apiXMLFile = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getESMDir(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir() + ZRMEHandlerConstant.ZREPORTS, 
					File.separator + "recorder" + File.separator + "conf" + File.separator + "APIBasedModulesRecordTable.xml");
			String dynamicModuleXMLFile = SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "sdp"
					+ File.separator + "DynamicModuleList.xml";
			String configXMLFile = SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "recorder" + File.separator
					+ "conf" + File.separator + "ConfigRecordTables.xml";
			org.w3c.dom.Document apiDoc = commonUtil.getAsXMLDoc(apiXMLFile);
			// The first Config element holds configTable elements, each naming a table and keyed
			// by its entityName attribute.
			org.w3c.dom.Element config = (org.w3c.dom.Element) apiDoc.getDocumentElement().getElementsByTagName("Config").item(0);
			NodeList configList = config.getChildNodes();
			if (!isUpdate) {
				org.w3c.dom.Element configTable = apiDoc.createElement("configTable");
				configTable.setAttribute("name", tableName);
				configTable.setAttribute("entityName", entityName);
				config.appendChild(configTable);
			} else {
				// Update mode rewrites the first configTable whose entityName matches, so in
				// effect only its name changes. If none matches, the file is written back
				// unchanged.
				for (int itr = 0; itr < configList.getLength(); itr++) {
					Object object = configList.item(itr);
					if (object instanceof org.w3c.dom.Element) {
						org.w3c.dom.Element configTable = (org.w3c.dom.Element) object;
						if (configTable.getAttributes().getNamedItem("entityName") != null && configTable.getAttributes().getNamedItem("entityName").getNodeValue().equals(entityName)) {
							configTable.setAttribute("entityName", entityName);
							configTable.setAttribute("name", tableName);
							break;
						}
					}
				}
			}

			commonUtil.WriteIntoXMLFile(apiDoc, apiXMLFile);
			org.w3c.dom.Document dynamicDoc = commonUtil.getAsXMLDoc(dynamicModuleXMLFile);
			// The first reference_entities element holds entity elements keyed by name, each
			// carrying the table and column the entity maps to. Add mode appends one; update mode
			// rewrites the first match.
			org.w3c.dom.Element referenceEntites = (org.w3c.dom.Element) dynamicDoc.getDocumentElement().getElementsByTagName("reference_entities").item(0);
			NodeList refList = referenceEntites.getChildNodes();
			if (!isUpdate) {
				org.w3c.dom.Element entity = dynamicDoc.createElement("entity");
				entity.setAttribute("name", entityName);
				entity.setAttribute("table_name", tableName);
				entity.setAttribute("column_name", columnName);
				referenceEntites.appendChild(entity);
			} else {
				for (int itr = 0; itr < refList.getLength(); itr++) {
					Object object = refList.item(itr);
					if (object instanceof org.w3c.dom.Element) {
						org.w3c.dom.Element entity = (org.w3c.dom.Element) object;
						if (entity.getAttributes().getNamedItem("name") != null && entity.getAttributes().getNamedItem("name").getNodeValue().equals(entityName)) {
							entity.setAttribute("name", entityName);
							entity.setAttribute("table_name", tableName);
							entity.setAttribute("column_name", columnName);
							break;
						}
					}
				}
			}
			commonUtil.WriteIntoXMLFile(dynamicDoc, dynamicModuleXMLFile);

			// CustomModuleInstance gets no ConfigRecordTables entry. For other tables a table
			// element is appended whatever isUpdate is, and the first argument to
			// resetObjectOfConfigList is true exactly when that entry was written.
			if (!tableName.equals("CustomModuleInstance")) {
				org.w3c.dom.Document configDoc = commonUtil.getAsXMLDoc(configXMLFile);
				org.w3c.dom.Element configTables = (org.w3c.dom.Element) configDoc.getDocumentElement().getElementsByTagName("Configuration").item(0);
				org.w3c.dom.Element table = configDoc.createElement("table");
				table.setAttribute("name", tableName);
				configTables.appendChild(table);
				commonUtil.WriteIntoXMLFile(configDoc, configXMLFile);
				DataRecorder.getInstance().resetObjectOfConfigList(true, tableName, entityName, true);
			} else {
				DataRecorder.getInstance().resetObjectOfConfigList(false, tableName, entityName, true);
			}
			// ServiceDeskUtil's entity details are updated last, after all three files are
			// written.
			sdUtil.addEntityDetail(entityName, columnName, tableName);
		}
	}

	/**
	 * Removes the entries that updateCustomConfigurationEntriesInXml adds, from the same three
	 * files and under the same folder check. It then tells DataRecorder and drops the entity from
	 * ServiceDeskUtil.
	 */
	public void removeCustomConfigurationEntriesInXml(String entityName, String tableName) throws Exception {

		if ((new File(SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk())).exists()) { //If MDH is already started.
			String apiXMLFile = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getESMDir(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir() + ZRMEHandlerConstant.ZREPORTS, 
					File.separator + "recorder" + File.separator + "conf" + File.separator + "APIBasedModulesRecordTable.xml");
			String dynamicModuleXMLFile = SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "sdp"
					+ File.separator + "DynamicModuleList.xml";
			String configXMLFile = SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "recorder" + File.separator
					+ "conf" + File.separator + "ConfigRecordTables.xml";
			org.w3c.dom.Document apiDoc = commonUtil.getAsXMLDoc(apiXMLFile);
			org.w3c.dom.Element config = (org.w3c.dom.Element) apiDoc.getDocumentElement().getElementsByTagName("Config").item(0);
			NodeList configList = config.getChildNodes();

			// getChildNodes returns a live list, so removing a node shifts the indices. The loop
			// stops at the first match and leaves any further matches in place.
			for (int itr = 0; itr < configList.getLength(); itr++) {
				org.w3c.dom.Node configTable = configList.item(itr);
				if (configTable instanceof org.w3c.dom.Element) {
					if (configTable.getAttributes().getNamedItem("entityName") != null && configTable.getAttributes().getNamedItem("entityName").getNodeValue().equals(entityName)) {
						config.removeChild(configTable);
						break;
					}
				}
			}
			commonUtil.WriteIntoXMLFile(apiDoc, apiXMLFile);

			org.w3c.dom.Document dynamicDoc = commonUtil.getAsXMLDoc(dynamicModuleXMLFile);
			org.w3c.dom.Element referenceEntites = (org.w3c.dom.Element) dynamicDoc.getDocumentElement().getElementsByTagName("reference_entities").item(0);
			NodeList refList = referenceEntites.getChildNodes();
			for (int itr = 0; itr < refList.getLength(); itr++) {
				org.w3c.dom.Node entity = refList.item(itr);
				if (entity instanceof org.w3c.dom.Element) {
					if (entity.getAttributes().getNamedItem("name") != null && entity.getAttributes().getNamedItem("name").getNodeValue().equals(entityName)) {
						referenceEntites.removeChild(entity);
						break;
					}
				}
			}
			commonUtil.WriteIntoXMLFile(dynamicDoc, dynamicModuleXMLFile);

			// Matches the add side: CustomModuleInstance has no ConfigRecordTables entry, so only
			// other tables are looked up by name and removed.
			if (!tableName.equals("CustomModuleInstance")) {
				org.w3c.dom.Document configDoc = commonUtil.getAsXMLDoc(configXMLFile);
				org.w3c.dom.Element configTables = (org.w3c.dom.Element) configDoc.getDocumentElement().getElementsByTagName("Configuration").item(0);
				NodeList tableList = configTables.getChildNodes();
				for (int itr = 0; itr < tableList.getLength(); itr++) {
					org.w3c.dom.Node table = tableList.item(itr);
					if (table instanceof org.w3c.dom.Element) {
						if (table.getAttributes().getNamedItem("name") != null && table.getAttributes().getNamedItem("name").getNodeValue().equals(tableName)) {
							configTables.removeChild(table);
							break;
						}
					}
				}
				commonUtil.WriteIntoXMLFile(configDoc, configXMLFile);
				DataRecorder.getInstance().resetObjectOfConfigList(true, tableName, entityName, false);
			} else {
				DataRecorder.getInstance().resetObjectOfConfigList(false, tableName, entityName, false);
			}
			sdUtil.removeEntityDetail(entityName);
		}
	}

	/**
	 * Records a deleted record's primary key for the module only while the ZR integration is
	 * enabled; otherwise the call does nothing.
	 */
	public void addDeleteRecord(String moduleName, Long pkColumnValue) throws Exception {
		if (ConfigurationInterface.getInstance().getZRIntegrationStatus()) {
			DataRecorder.getInstance().recordDeletedRecords(moduleName, pkColumnValue, null);
		}
	}

	/**
	 * Registers every custom module of the CONFIGURATION entity type in add mode, using the table
	 * and column of the module's primary field. Add mode appends without looking for existing
	 * entries, so each call adds another set.
	 */
	public void writeCustomConfigurations() throws Exception {
		Predicate<SDModuleDetail> predicate = m -> (m.isCustomModule() && m.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.CONFIGURATION));
		List<SDModuleDetail> moduleDetail = CustomModuleUtil.getAllModuleListByPredicate(predicate);
		Iterator<SDModuleDetail> itr = moduleDetail.iterator();
		while (itr.hasNext()) {
			SDModuleDetail module = itr.next();
			Field primaryField = EntityFields.getFieldByName(Entity.getByName(module.getName()), module.getPrimaryField());
			updateCustomConfigurationEntriesInXml(primaryField.getColumnName(), module.getName(), primaryField.getTableName(), false);
		}
	}
}
