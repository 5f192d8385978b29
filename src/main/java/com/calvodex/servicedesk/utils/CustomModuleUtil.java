package com.calvodex.servicedesk.utils;

import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The product's modules. The entities of conf/entities.json are built in; administrators have
 * added no custom module to this installation.
 */
public class CustomModuleUtil {

    /** The module of the entity, or null when there is none. */
    public static SDModuleDetail getModuleDetails(String entityName) {
        Entity entity = Entity.getByName(entityName);
        return entity == null ? null : new SDModuleDetail(entity.getName(), entity.getIdentifierField().getName(), false, null);
    }

    /** The entity name of a custom module's id; null, as no custom module exists. */
    public static String getEntityName(Long entityId) {
        return null;
    }

    /** The custom modules that match; none exists. */
    public static List<SDModuleDetail> getAllModuleListByPredicate(Predicate<SDModuleDetail> predicate) {
        return new ArrayList<>();
    }
}
