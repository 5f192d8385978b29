package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;

/**
 * What every entity's handler offers other handlers: its records, its link to a child entity's
 * table, and adding and editing records.
 */
public abstract class PreDefaultEntityHandler implements EntityHandler {

    /** The record, or null. */
    public abstract EntityBeanObject get(Long id) throws Exception;

    /** The column of the field's table that refers to this entity's records. */
    public abstract String getReferringColumnName(Field field) throws Exception;

    /** Adds the input's record or records; failures go to the response's messages. */
    public abstract void add(APIRequest apiRequest);

    /** Edits the record of the call with the input; failures go to the response's messages. */
    public abstract void edit(APIRequest apiRequest);
}
