package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Collections;

/**
 * Entities whose records are read from the cache until their table is written.
 */
public class CachedEntityHandler extends DefaultEntityHandler {

    public CachedEntityHandler(Entity entity) {
        super(entity);
    }

    /** The licence's restrictions of the entity come before anything else. */
    @Override
    public APIResult processRequest(APIRequest apiRequest) throws Exception {
        checkLicenseRestrictions(apiRequest);
        return super.processRequest(apiRequest);
    }

    /** The licence restricts none of these entities. */
    protected void checkLicenseRestrictions(APIRequest apiRequest) throws SDPAPIException {
    }

    /** The record, or null; a copy of the cached one, so that callers may change it. */
    @Override
    public EntityBeanObject get(Long id) throws Exception {
        String key = "API_RECORD_" + entity.getName() + "_" + id;
        EntityBeanObject bean = (EntityBeanObject) CacheUtil.getFromCache(key);
        if (bean == null) {
            bean = super.get(id);
            if (bean == null) {
                return null;
            }
            CacheUtil.addToCache(key, bean, Collections.singletonList(entity.getTableName()));
        }
        return EntityBeanObject.copy(bean);
    }
}
