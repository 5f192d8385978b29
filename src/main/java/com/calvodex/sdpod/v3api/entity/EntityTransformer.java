package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

/**
 * Puts the stored values that are no field of a record into its JSON.
 */
public class EntityTransformer {

    /**
     * Stored column values go under additional_attributes, each by the key that the parent
     * record's options_additional_attribute_config ({key: {column_name}}) gives its column; a
     * parent that defines none gives no additional_attributes.
     */
    public void transformEntityJSON(EntityBeanObject bean, ListInfo listInfo, Map additionalInfo, NavigationInfo navigationInfo) {
        JSONObject config = navigationInfo == null || navigationInfo.getParentBean() == null ? null
                : navigationInfo.getParentBean().optJSONObject("options_additional_attribute_config");
        if (config == null || config.isEmpty() || additionalInfo == null) {
            return;
        }
        JSONObject attributes = new JSONObject();
        for (String key : config.keySet()) {
            Object value = additionalInfo.get(config.getJSONObject(key).getString("column_name"));
            attributes.put(key, value == null ? JSONObject.NULL : value);
        }
        bean.put("additional_attributes", attributes);
    }
}
