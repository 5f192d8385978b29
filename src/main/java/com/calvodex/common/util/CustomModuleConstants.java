package com.calvodex.common.util;

/**
 * Constants of the fields that administrators add.
 */
public class CustomModuleConstants {

    /** The kinds of added fields, by the display type they are shown as. */
    public enum CustomFieldType {
        ATTACHMENT("Attachment"),
        PICK_LIST("Pick List", true),
        SINGLE_LINE("Single Line");

        private final String fieldName;
        private final boolean selectable;

        CustomFieldType(String fieldName) {
            this(fieldName, false);
        }

        CustomFieldType(String fieldName, boolean selectable) {
            this.fieldName = fieldName;
            this.selectable = selectable;
        }

        /** The kind shown as the display type, or null. */
        public static CustomFieldType getFieldType(String fieldType) {
            for (CustomFieldType type : values()) {
                if (type.fieldName.equals(fieldType)) {
                    return type;
                }
            }
            return null;
        }

        public String getFieldName() {
            return fieldName;
        }

        /** A value is chosen among the field's options. */
        public boolean isSelectable() {
            return selectable;
        }
    }

    /** The kinds of custom modules. */
    public enum CustomEntityType {
        CONFIGURATION
    }
}
