/*
 * Keeps the helpdesk's module XML file in step with module, table and column changes. Each lookup
 * or edit reparses the file through moduleFile(), finds the element by attribute through module(),
 * table() and child(), changes the DOM and, only when something was found, writes the whole
 * document back through save(). Nothing is cached between calls, and the path is rebuilt from the
 * framework handler every time, so results follow whichever helpdesk is current. While the file is
 * absent, lookups come back empty or false and edits do nothing.
 */
package com.calvodex.zrmeinteg.modeler;

import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The reports modules integrated for the current helpdesk: those of its module file
 * (zreports/<helpdesk>/sdp/ZRMEModules.xml, copied from the template at the first sync), with
 * their tables and columns. Until that file is there no module is integrated, and changes to a
 * module that is not there are ignored.
 */
public class DataModeler {

    /**
     * The class has no fields, so the shared instance holds no state.
     */
    private static final DataModeler INSTANCE = new DataModeler();

    public static DataModeler getInstance() {
        return INSTANCE;
    }

    /** Module name to module id. */
    public static HashMap getIntegModules() {
        // Built fresh from the file on every call, so it always reflects the latest save.
        HashMap modules = new HashMap();
        Document file = moduleFile();
        // A missing file leaves nodes null, and the loop guard then yields an empty map.
        NodeList nodes = file == null ? null : file.getElementsByTagName("Module");
        for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
            Element module = (Element) nodes.item(i);
            // A repeated module name keeps the id of the later element. A missing id attribute
            // reads as an empty string, which Long.valueOf rejects with a NumberFormatException.
            modules.put(module.getAttribute("name"), Long.valueOf(module.getAttribute("id")));
        }
        return modules;
    }

    /**
     * Presence in the file is the only test. A file that cannot be parsed surfaces here as an
     * IllegalStateException.
     */
    public static boolean isModuleEnabled(String module) {
        return getIntegModules().containsKey(module);
    }

    public boolean isParentModuleEnabled(String module) {
        return isModuleEnabled(module);
    }

    public boolean isModuleExists(String module) {
        return isModuleEnabled(module);
    }

    /** Whether a column of the module has the reports name. */
    public boolean isColumnExists(String module, String alias) {
        // child() searches every descendant of the module, so a column in any of its tables
        // matches.
        Element element = module(moduleFile(), module);
        return element != null && child(element, "Column", "alias", alias) != null;
    }

    public boolean isColumnExists(String module, String table, String alias) {
        Element element = table(moduleFile(), module, table);
        return element != null && child(element, "Column", "alias", alias) != null;
    }

    public void removeColumn(String module, String table, String alias) throws Exception {
        Document file = moduleFile();
        Element element = table(file, module, table);
        Element column = element == null ? null : child(element, "Column", "alias", alias);
        if (column != null) {
            element.removeChild(column);
            save(file);
        }
    }

    public void addNewColumn(String module, String table, String alias, String column) throws Exception {
        addNewColumn(module, table, alias, column, null);
    }

    public void addNewColumn(String module, String table, String alias, String column, String zrType) throws Exception {
        // putOpt drops a null type, so the column gets no type attribute.
        JSONArray columns = new JSONArray().put(new JSONObject().put("name", column).put("alias", alias).putOpt("type", zrType));
        addColumns(module, table, columns);
    }

    /** Adds the columns ({name, alias, type}) to the module's table. */
    public void addColumns(String module, String table, JSONArray columns) throws Exception {
        Document file = moduleFile();
        Element element = table(file, module, table);
        // An unknown module or table leaves the file unwritten.
        if (element != null) {
            appendColumns(element, columns);
            save(file);
        }
    }

    /** Joins the table, under the alias, to the parent table's column joinColumn. */
    public void addNewTable(String module, String tableName, JSONArray columns, String parentTable, String alias, String joinColumn) throws Exception {
        // With org.json, put with a null value removes the key, so a null parent table or join
        // column produces no attribute.
        JSONObject table = new JSONObject().put("name", tableName).put("alias", alias).put("parenttable", parentTable).put("joinwith", joinColumn).put("columns", columns);
        Document file = moduleFile();
        Element element = module(file, module);
        if (element != null) {
            appendTable(element, table);
            save(file);
        }
    }

    /** Removes the table of the alias; an unknown one is no error. */
    public void removeTable(String module, String alias) throws Exception {
        // The alias is matched as table() does: the alias attribute if present, else the table
        // name.
        Document file = moduleFile();
        Element element = table(file, module, alias);
        if (element != null) {
            element.getParentNode().removeChild(element);
            save(file);
        }
    }

    /** Adds a module {name, tables:[{name, alias, parenttable, joinwith, pkColumn, parentModule, createdTime, isMultiSelectTable, columns}]} under the next id. */
    public void addNewModule(JSONObject module) throws Exception {
        Document file = moduleFile();
        if (file == null) {
            return;
        }
        // The new id is the highest existing id plus one. For example, ids 3 and 7 give 8, and a
        // file with no modules gives 1. This reads the file a second time, so it relies on nothing
        // having changed in between.
        long id = 0;
        for (Object moduleId : getIntegModules().values()) {
            id = Math.max(id, (Long) moduleId);
        }
        Element element = file.createElement("Module");
        element.setAttribute("name", module.getString("name"));
        element.setAttribute("id", String.valueOf(id + 1));
        JSONArray tables = module.getJSONArray("tables");
        for (int i = 0; i < tables.length(); i++) {
            JSONObject table = tables.getJSONObject(i);
            // The first table without a parent becomes the module's baseTable. Later parentless
            // tables do not replace it.
            if (!table.has("parenttable") && !element.hasAttribute("baseTable")) {
                element.setAttribute("baseTable", table.getString("name"));
            }
            appendTable(element, table);
        }
        // The module element is attached only after all of its tables are built, and it goes at
        // the end of the root.
        file.getDocumentElement().appendChild(element);
        save(file);
    }

    public void removeModule(String module) throws Exception {
        Document file = moduleFile();
        Element element = module(file, module);
        if (element != null) {
            element.getParentNode().removeChild(element);
            save(file);
        }
    }

    private static void appendTable(Element module, JSONObject table) {
        Element element = module.getOwnerDocument().createElement("Table");
        // Only these keys become attributes, written through toString. Any other key in the JSON
        // is ignored.
        for (String name : new String[]{"name", "alias", "parenttable", "joinwith", "pkColumn", "parentModule", "createdTime", "isMultiSelectTable"}) {
            if (table.opt(name) != null) {
                element.setAttribute(name, table.get(name).toString());
            }
        }
        module.appendChild(element);
        // A table without a columns array gets no Column children.
        appendColumns(element, table.optJSONArray("columns"));
    }

    private static void appendColumns(Element table, JSONArray columns) {
        for (int i = 0; columns != null && i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            Element element = table.getOwnerDocument().createElement("Column");
            for (String name : new String[]{"name", "alias", "type", "hide", "formulaColumn"}) {
                if (column.opt(name) != null) {
                    element.setAttribute(name, column.get(name).toString());
                }
            }
            table.appendChild(element);
        }
    }

    private static String path() {
        ZRMEFrameWorkHandler handler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        // Recomputed on every call, so reads and saves always target the current helpdesk's
        // folder.
        return handler.getESMDir(handler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
    }

    /** The helpdesk's module file, or null before it is copied. */
    private static Document moduleFile() {
        try {
            // Any parse failure is turned into an unchecked exception, so callers that declare no
            // exceptions still fail loudly instead of treating the file as missing.
            return new File(path()).isFile() ? IntegCommonUtil.getInstance().getAsXMLDoc(path()) : null;
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable module file " + path(), e);
        }
    }

    private static void save(Document file) throws Exception {
        // The whole document is written back, replacing the file's previous content.
        IntegCommonUtil.getInstance().WriteIntoXMLFile(file, path());
    }

    private static Element module(Document file, String module) {
        return file == null ? null : child(file.getDocumentElement(), "Module", "name", module);
    }

    /** The module's table of the alias (its name when it has none). */
    private static Element table(Document file, String module, String alias) {
        Element element = module(file, module);
        NodeList tables = element == null ? null : element.getElementsByTagName("Table");
        for (int i = 0; tables != null && i < tables.getLength(); i++) {
            Element table = (Element) tables.item(i);
            // A table that has an alias matches only by that alias. For example, Table name="A"
            // alias="B" matches "B" but not "A".
            if (alias.equals(table.hasAttribute("alias") ? table.getAttribute("alias") : table.getAttribute("name"))) {
                return table;
            }
        }
        return null;
    }

    /** The first element of the tag under the parent whose attribute has the value. */
    private static Element child(Element parent, String tag, String attribute, String value) {
        // getElementsByTagName walks the whole subtree in document order, so the first match at
        // any depth is returned.
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (((Element) nodes.item(i)).getAttribute(attribute).equals(value)) {
                return (Element) nodes.item(i);
            }
        }
        return null;
    }
}
