package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * One record of an entity as JSON, keyed by field name.
 */
public class EntityBeanObject extends JSONObject {

    /** A copy of the object's keys, nested objects copied too. */
    public static EntityBeanObject copy(JSONObject json) {
        EntityBeanObject bean = new EntityBeanObject();
        for (String key : json.keySet()) {
            Object value = json.get(key);
            bean.put(key, value instanceof JSONObject ? copy((JSONObject) value) : value);
        }
        return bean;
    }

    /** The object under the key, or null. */
    public EntityBeanObject getEntityBeanObject(String key) {
        Object value = opt(key);
        return value instanceof EntityBeanObject ? (EntityBeanObject) value : value instanceof JSONObject ? copy((JSONObject) value) : null;
    }

    /** The record's id, or null. */
    public Long getId() {
        return isNull("id") ? null : getLong("id");
    }
}
