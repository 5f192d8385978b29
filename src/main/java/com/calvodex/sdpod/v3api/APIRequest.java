package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * One API call: the entity, the record, the operation (with the custom operation's name, null for
 * get, add, edit and delete), its input, the parent records above it and the user; the handler
 * leaves its response in er, and a call made from inside the product gets the handler's result.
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
    public EntityOrRelationshipResponse er;
    public APIResult result;
}
