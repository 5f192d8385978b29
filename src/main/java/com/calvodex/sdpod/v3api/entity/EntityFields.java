package com.calvodex.sdpod.v3api.entity;

import java.util.Collection;
import java.util.stream.Collectors;

public class EntityFields {

    /** The fields of the entity that refer to another entity. */
    public static Collection<Field> getRefEntityFields(Entity entity) {
        return entity.getFields().stream().filter(field -> field.getRefEntity() != null).collect(Collectors.toList());
    }
}
