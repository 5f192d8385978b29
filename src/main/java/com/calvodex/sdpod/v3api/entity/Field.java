package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field of an entity: a column of the entity's table, or a reference to records of another
 * entity kept in a column of a link table.
 */
public class Field {

    private final String name;
    private final String tableName;
    private final String columnName;
    private final String refEntityName;
    private final String type;
    private final boolean standaloneCRUD;
    private final String addRefEntity;
    private final String displayValue;
    private final boolean encrypted;
    private final boolean defaultCaller;
    final JSONObject definition;

    Field(String name, String entityTable, JSONObject definition) {
        this.name = name;
        tableName = definition.optString("table", entityTable);
        columnName = definition.getString("column");
        refEntityName = definition.optString("ref_entity", null);
        type = definition.optString("type", null);
        standaloneCRUD = definition.optBoolean("standalone_crud");
        addRefEntity = definition.optString("add_ref_entity", null);
        displayValue = definition.optString("display_name", null);
        encrypted = definition.optBoolean("encrypted");
        defaultCaller = definition.optBoolean("default_caller");
        this.definition = definition;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The entity whose records the field refers to, or null for a plain column. */
    public Entity getRefEntity() {
        return refEntityName == null ? null : Entity.getByName(refEntityName);
    }

    /** text, image, video, ...; null for plain values. */
    public String getType() {
        return type;
    }

    /** The field's name as shown to users, or null. */
    public String getDisplayValue() {
        return displayValue;
    }

    /** The value is stored encrypted. */
    public boolean isEncrypted() {
        return encrypted;
    }

    /** A new record without a value refers to the calling user. */
    public boolean isDefaultCaller() {
        return defaultCaller;
    }

    public boolean isDynamicField() {
        return false;
    }

    /** The module whose added fields this field holds, or null. */
    public String getUdfModuleName() {
        return definition.optString("udf_module", null);
    }

    /** The template table of the added fields this field holds, or null. */
    public String getUdfTemplateTableName() {
        return definition.optString("udf_template_table", null);
    }

    public boolean isStandaloneCRUD() {
        return standaloneCRUD;
    }

    public boolean isAddRefEntityEnabled() {
        return addRefEntity != null;
    }

    /** "before" or "after": whether referred records are added before or after the record itself. */
    public String getAddRefEntity() {
        return addRefEntity;
    }
}
