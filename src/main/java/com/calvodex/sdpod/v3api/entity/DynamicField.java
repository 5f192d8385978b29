package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field that an administrator added to an entity, shown as its display type.
 */
public class DynamicField extends Field {

    private final String displayType;

    DynamicField(String name, String entityTable, JSONObject definition) {
        super(name, entityTable, definition);
        displayType = definition.getString("display_type");
    }

    public String getDisplayType() {
        return displayType;
    }

    @Override
    public boolean isDynamicField() {
        return true;
    }

    /** The field's id in UDFField. */
    public Long getId() {
        return definition.has("id") ? definition.getLong("id") : null;
    }

    /** published, draft or retired. */
    public String getStatus() {
        return definition.optString("status", "published");
    }

    /** The field that names the module and template table of the added fields: its own definition does. */
    public Field getUdfHolder() {
        return this;
    }

    /** The field whose options this field shares, or null. */
    public Long getReferFieldId() {
        return definition.has("refer_field_id") ? definition.getLong("refer_field_id") : null;
    }
}
