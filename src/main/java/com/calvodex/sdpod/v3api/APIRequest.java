package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * One API call: the entity, the record, the operation (with the custom operation's name, null for
 * get, add, edit and delete), its input, the parent records above it and the user; the handler
 * leaves its response in field response, and a call made from inside the product gets the handler's result.
 */
public class APIRequest {

    public Entity entity;
    public Long entityId;
    public EntityOperation operation;
    public String convenienceOperationName;
    public InputData inputData;
    public NavigationInfo navigationInfo;
    public Long userId;
    public AuthInfo authInfo;
    public EntityOrRelationshipResponse response;
    /** The result of a call made from inside the product. */
    public APIResult result;
    /** The first part of the URL path, e.g. udf_fields. */
    public String firstTokenInPath;
    public final RequestPolicy requestPolicy = new RequestPolicy();
    private final Map<String, Object> transientValues = new HashMap<>();

    /** How the records of the call are handled. */
    public static class RequestPolicy {
        /** The records come from an import: one with an id is edited, the others are added. */
        public boolean isImport;
    }

    /** The input names several records: ids ("1,2") or an array of records. */
    public boolean isBulkOperation() {
        return inputData.getInputJSON().has("ids") || inputData.getBeanObjectArrayInInput() != null;
    }

    /** A value that one step of the call hands to a later one. */
    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }
}
