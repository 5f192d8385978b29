package com.calvodex.zrmeinteg.modeler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reports modules of the current helpdesk that are integrated, by name and id. Until a module
 * file is read for the helpdesk it has none; changes to a module that is not there are ignored.
 */
public class DataModeler {

    private static final DataModeler INSTANCE = new DataModeler();
    private static final Map<String, Long> INTEG_MODULES = new HashMap<>();

    public static DataModeler getInstance() {
        return INSTANCE;
    }

    /** Module name to module id. */
    public static HashMap getIntegModules() {
        return new HashMap(INTEG_MODULES);
    }

    public static boolean isModuleEnabled(String module) {
        return INTEG_MODULES.containsKey(module);
    }

    public boolean isParentModuleEnabled(String module) {
        return isModuleEnabled(module);
    }

    public boolean isModuleExists(String module) {
        return INTEG_MODULES.containsKey(module);
    }

    public boolean isColumnExists(String module, String alias) {
        return false;
    }

    public boolean isColumnExists(String module, String table, String alias) {
        return false;
    }

    public void removeColumn(String module, String table, String alias) {
    }

    public void addNewColumn(String module, String table, String alias, String column) {
    }

    public void addNewColumn(String module, String table, String alias, String column, String zrType) {
    }

    public void addColumns(String module, String table, JSONArray columns) {
    }

    public void addNewTable(String module, String tableName, JSONArray columns, String parentTable, String alias, String joinColumn) {
    }

    public void removeTable(String module, String alias) {
    }

    public void addNewModule(JSONObject module) {
    }

    public void removeModule(String module) {
        INTEG_MODULES.remove(module);
    }
}
