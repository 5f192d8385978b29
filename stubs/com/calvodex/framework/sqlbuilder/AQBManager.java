// Stand-in for the maker's report-query builder: the reports modules of the helpdesk's module file (sdp/ZRMEModules.xml), read anew on each call.
package com.calvodex.framework.sqlbuilder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The module file holds {@code <Module name id baseTable>} elements, each with its
 * {@code <Table name [alias] [parenttable joinwith] [pkColumn] [createdTime] [uniqueColumns]
 * [parentModule] [isMultiSelectTable] [hugeDataDump]>} elements, and these their
 * {@code <Column name alias [type] [hide] [formulaColumn]>}. A table joins its parent on the
 * parent's column joinwith (by default the table's own first key column) equal to its first key column.
 */
public class AQBManager {

    private static final AQBManager INSTANCE = new AQBManager();

    public static AQBManager getInstance() {
        return INSTANCE;
    }

    /** The module, or null when it is unknown. */
    public ModuleDetails getModuleDetails(String module) {
        return module == null ? null : modules(moduleFile()).get(module);
    }

    public boolean isValidTableList(ModuleDetails module, String table) {
        return !getTableNameAliasName(module, table).isEmpty();
    }

    /** Whether a row of the table in the DataObject is new or has a changed value in a column the module exports. */
    public boolean isValidColumn(ModuleDetails module, String table, DataObject changed) {
        try {
            for (Object alias : getTableNameAliasName(module, table)) {
                for (Object column : getColumnList(module, (String) alias).keySet()) {
                    Iterator rows = changed.getRows(table);
                    while (rows.hasNext()) {
                        Row row = (Row) rows.next();
                        if (!Objects.equals(row.getOriginalValue((String) column), row.get((String) column))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The aliases under which the module uses the table. */
    public List getTableNameAliasName(ModuleDetails module, String table) {
        List aliases = new ArrayList();
        module.tableDetails.forEach((alias, details) -> {
            if (table.equalsIgnoreCase((String) details.otherDetails.getOrDefault("tableName", alias))) {
                aliases.add(alias);
            }
        });
        return aliases;
    }

    /** Column name to reports name, of the table under the alias. */
    public HashMap getColumnList(ModuleDetails module, String tableAlias) {
        HashMap columns = new HashMap();
        TableDetails table = module.tableDetails.get(tableAlias);
        if (table != null && table.columns != null) {
            for (Object column : table.columns.values()) {
                columns.put(((ColumnDetails) column).name, ((ColumnDetails) column).alias);
            }
        }
        return columns;
    }

    public boolean isUniquePKModule(String module) {
        ModuleDetails details = getModuleDetails(module);
        return details != null && details.tableDetails.get(details.baseTable) != null && details.tableDetails.get(details.baseTable).isUniquePK;
    }

    /** The relations between the modules' tables are those of the module file: nothing to rebuild. */
    public void processRelationshipConfig() {
    }

    /** The modules of a module file, by kind: "AppTables" (all of them) and "NonAppTables" (none). */
    public HashMap<String, List> getModuleList(String moduleFile) {
        HashMap<String, List> list = new HashMap<>();
        list.put("AppTables", new ArrayList(modules(new File(moduleFile)).keySet()));
        list.put("NonAppTables", new ArrayList());
        return list;
    }

    /** The reports names of the module's HTML columns (type "html"), joined by '',''. */
    public String getHtmlFields(String module) {
        List<String> fields = new ArrayList<>();
        ModuleDetails details = getModuleDetails(module);
        if (details != null) {
            details.tableDetails.values().forEach(table -> table.columns.values().forEach(column -> {
                if ("html".equalsIgnoreCase(((ColumnDetails) column).type)) {
                    fields.add(((ColumnDetails) column).alias);
                }
            }));
        }
        return String.join("'',''", fields);
    }

    /** "Table.Column" of the module's base table and key. */
    public String getBaseTabeAndPkColumn(String module) {
        ModuleDetails details = getModuleDetails(module);
        if (details == null) {
            return null;
        }
        TableDetails base = details.tableDetails.get(details.baseTable);
        return details.baseTable + "." + ((ColumnDetails) base.columns.get(base.otherDetails.get("pkColumn"))).name;
    }

    private static File moduleFile() {
        ZRMEFrameWorkHandler handler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        return new File(handler.getESMDir(handler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME));
    }

    /** The modules of the file by name, none when it is missing. */
    static Map<String, ModuleDetails> modules(File file) {
        Map<String, ModuleDetails> modules = new LinkedHashMap<>();
        if (!file.isFile()) {
            return modules;
        }
        try {
            NodeList moduleNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("Module");
            for (int m = 0; m < moduleNodes.getLength(); m++) {
                Element module = (Element) moduleNodes.item(m);
                ModuleDetails details = new ModuleDetails();
                details.baseTable = module.getAttribute("baseTable");
                NodeList tables = module.getElementsByTagName("Table");
                for (int t = 0; t < tables.getLength(); t++) {
                    Element table = (Element) tables.item(t);
                    TableDetails tableDetails = new TableDetails();
                    for (String name : new String[]{"pkColumn", "parentModule", "uniqueColumns", "createdTime", "parenttable", "joinwith"}) {
                        if (!table.getAttribute(name).isEmpty()) {
                            tableDetails.otherDetails.put(name, table.getAttribute(name));
                        }
                    }
                    tableDetails.otherDetails.put("tableName", table.getAttribute("name"));
                    tableDetails.createdTime = (String) tableDetails.otherDetails.get("createdTime");
                    tableDetails.isMultiSelectTable = Boolean.parseBoolean(table.getAttribute("isMultiSelectTable"));
                    tableDetails.hugeDataDump = table.hasAttribute("hugeDataDump") ? Boolean.valueOf(table.getAttribute("hugeDataDump")) : null;
                    tableDetails.columns = new LinkedHashMap();
                    NodeList columns = table.getElementsByTagName("Column");
                    for (int c = 0; c < columns.getLength(); c++) {
                        Element column = (Element) columns.item(c);
                        ColumnDetails columnDetails = new ColumnDetails();
                        columnDetails.name = column.getAttribute("name");
                        columnDetails.alias = column.getAttribute("alias");
                        columnDetails.type = column.getAttribute("type");
                        tableDetails.columns.put(columnDetails.alias, columnDetails);
                    }
                    details.tableDetails.put(table.hasAttribute("alias") ? table.getAttribute("alias") : table.getAttribute("name"), tableDetails);
                }
                modules.put(module.getAttribute("name"), details);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable module file " + file, e);
        }
        return modules;
    }
}
