package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The input_data of an API call, with the entity and the record id of its URL.
 */
public class InputData {

    private final JSONObject inputJSON;
    public final ListInfo listInfoObj;
    private final Entity entity;
    private final Long entityId;
    private EntityBeanObject currentBeanObject;

    public InputData(JSONObject inputJSON) {
        this(inputJSON, null, null);
    }

    public InputData(JSONObject inputJSON, Entity entity, Long entityId) {
        this.inputJSON = inputJSON;
        this.entity = entity;
        this.entityId = entityId;
        listInfoObj = new ListInfo(inputJSON.optJSONObject("list_info", new JSONObject()));
    }

    /** The input of a custom operation run from inside the product. */
    public static InputData getInputDataForCustomOperation(JSONObject input, Entity entity, Long entityId) {
        return new InputData(input, entity, entityId);
    }

    public JSONObject getInputJSON() {
        return inputJSON;
    }

    /** The record of the URL, or the ids of the input ("1,2"); a part that is no number gives 4001. */
    public Long[] getEntityIDs() throws SDPAPIException {
        if (entityId != null) {
            return new Long[]{entityId};
        }
        try {
            return Arrays.stream(inputJSON.optString("ids").split(",")).map(String::trim).map(Long::valueOf).toArray(Long[]::new);
        } catch (NumberFormatException e) {
            throw new SDPAPIException(4001, "ids");
        }
    }

    /** The records of a bulk input ({"<entity path>": [records]}), or null. */
    public Object[] getBeanObjectArrayInInput() {
        JSONArray records = entity == null ? null : inputJSON.optJSONArray(entity.getPath());
        return records == null ? null : records.toList().stream().map(record -> EntityBeanObject.copy(new JSONObject((java.util.Map<?, ?>) record))).toArray();
    }

    /** The record being added or edited: the input's {"<entity name>": {...}}, or the bulk record in hand. */
    public EntityBeanObject getCurrentBeanObject() {
        if (currentBeanObject == null) {
            currentBeanObject = EntityBeanObject.copy(inputJSON.optJSONObject(entity.getName(), new JSONObject()));
        }
        return currentBeanObject;
    }

    public void setCurrentBeanObject(EntityBeanObject currentBeanObject) {
        this.currentBeanObject = currentBeanObject;
    }
}
