package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Answers of the product that the API framework asks for.
 */
public class ApiInterfaceUtil {

    private static final ApiInterfaceUtil INSTANCE = new ApiInterfaceUtil();

    public static ApiInterfaceUtil getApiInterfaceImpl() {
        return INSTANCE;
    }

    /** The entity of the options of an added field: every field keeps them as entity option. */
    public Entity getOptionEntityByUDFFieldId(Long udfFieldId) {
        return Entity.getByName("option");
    }
}
