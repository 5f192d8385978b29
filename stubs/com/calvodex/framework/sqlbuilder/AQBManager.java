// Stand-in for the maker's report-query builder: the reports modules known to this help desk (none until a module file is read).
package com.calvodex.framework.sqlbuilder;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AQBManager {

    private static final AQBManager INSTANCE = new AQBManager();

    private final Map<String, ModuleDetails> modules = new HashMap<>();

    public static AQBManager getInstance() {
        return INSTANCE;
    }

    /** The module, or null when it is unknown. */
    public ModuleDetails getModuleDetails(String module) {
        return modules.get(module);
    }

    public boolean isValidTableList(ModuleDetails module, String table) {
        return !getTableNameAliasName(module, table).isEmpty();
    }

    public boolean isValidColumn(ModuleDetails module, String table, DataObject changed) {
        return isValidTableList(module, table);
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
        ModuleDetails details = modules.get(module);
        return details != null && details.tableDetails.get(details.baseTable) != null && details.tableDetails.get(details.baseTable).isUniquePK;
    }

    /** Rebuilds the relations between the modules' tables: with no module file there are none. */
    public void processRelationshipConfig() {
    }

    /** The modules of a module file, by kind ("AppTables", "NonAppTables"). */
    public HashMap<String, List> getModuleList(String moduleFile) {
        HashMap<String, List> list = new HashMap<>();
        list.put("AppTables", new ArrayList());
        list.put("NonAppTables", new ArrayList());
        return list;
    }

    /** The reports names of the module's HTML columns, joined by '',''. */
    public String getHtmlFields(String module) {
        return "";
    }

    /** "Table.Column" of the module's base table and key. */
    public String getBaseTabeAndPkColumn(String module) {
        ModuleDetails details = modules.get(module);
        return details == null ? null : details.baseTable + "." + details.tableDetails.get(details.baseTable).otherDetails.get("pkColumn");
    }
}
