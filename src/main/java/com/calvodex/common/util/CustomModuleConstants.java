package com.calvodex.common.util;

/**
 * Constants of the fields that administrators add.
 */
public class CustomModuleConstants {

    /** The kinds of added fields, by the display type they are shown as. */
    public enum CustomFieldType {
        ATTACHMENT("Attachment");

        private final String fieldName;

        CustomFieldType(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    /** The kinds of custom modules. */
    public enum CustomEntityType {
        CONFIGURATION
    }
}
