package com.calvodex.sdpod.v3api.entity;

import java.util.Collection;
import java.util.stream.Collectors;

public class EntityFields {

    public static Field getFieldByName(Entity entity, String fieldName) {
        return entity.getFieldByName(fieldName);
    }

    /** The fields of the entity that refer to another entity. */
    public static Collection<Field> getRefEntityFields(Entity entity) {
        return entity.getFields().stream().filter(field -> field.getRefEntity() != null).collect(Collectors.toList());
    }
}
