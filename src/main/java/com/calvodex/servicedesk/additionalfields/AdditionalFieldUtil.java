package com.calvodex.servicedesk.additionalfields;

import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The fields that administrators added to entities.
 */
public class AdditionalFieldUtil {

    /** The entity's added fields that pass the filter, by name; cacheKey names the kind of selection. */
    public static Map<String, DynamicField> getDynamicFields(Entity entity, Predicate<DynamicField> filter, String cacheKey) {
        Map<String, DynamicField> fields = new LinkedHashMap<>();
        entity.getFields().stream().filter(field -> field instanceof DynamicField).map(field -> (DynamicField) field)
                .filter(filter).forEach(field -> fields.put(field.getName(), field));
        return fields;
    }
}
