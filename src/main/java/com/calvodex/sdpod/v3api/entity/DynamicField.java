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
}
