/*
 * Holds, unchanged, the facts that describe one API module: its name, its primary field, and
 * whether it is a custom module and of which kind.
 */
package com.calvodex.common.util;

/**
 * A module of the product: an entity of the API, custom or built in.
 */
public class SDModuleDetail {

    private final String name;
    private final String primaryField;
    private final boolean customModule;
    /**
     * Kept as given; the constructor does not check it against customModule.
     */
    private final CustomModuleConstants.CustomEntityType customEntityType;

    public SDModuleDetail(String name, String primaryField, boolean customModule, CustomModuleConstants.CustomEntityType customEntityType) {
        this.name = name;
        this.primaryField = primaryField;
        this.customModule = customModule;
        this.customEntityType = customEntityType;
    }

    public String getName() {
        return name;
    }

    public String getPrimaryField() {
        return primaryField;
    }

    public boolean isCustomModule() {
        return customModule;
    }

    public CustomModuleConstants.CustomEntityType getCustomEntityType() {
        return customEntityType;
    }
}
