package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/**
 * Records of entities as JSON.
 */
public class EntityBeanUtil {

    /** The record's short form ({id, name, ...}), or {id} alone when it is not there. */
    public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
        EntityBeanObject partial = ((DefaultEntityHandler) entity.getHandlerInstance()).getPartialData(id);
        if (partial == null) {
            partial = new EntityBeanObject();
            partial.put("id", id);
        }
        return partial;
    }
}
