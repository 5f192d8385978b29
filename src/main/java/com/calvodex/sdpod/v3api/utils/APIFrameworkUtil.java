package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/**
 * Helpers of the API's handlers.
 */
public class APIFrameworkUtil {

    /** Both criteria; either may be null. */
    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        return first == null ? second : second == null ? first : first.and(second);
    }

    /** Each id must be a record of the current call's entity under the parent record of the navigation, else 4007. */
    public static void validateURL(NavigationInfo navigationInfo, Entity parentEntity, Long[] ids) throws Exception {
        Entity entity = APIContext.getAPIRequest().entity;
        for (Long id : ids) {
            if (((DefaultEntityHandler) entity.getHandlerInstance()).get(id, navigationInfo) == null) {
                throw new SDPAPIException("sdp.api.error.record.notfound", 4007);
            }
        }
    }
}
