package com.calvodex.sdpod.v3api;

/**
 * A field's value before and after a change, for the audit history.
 */
public class FieldDiff {

    private final String field;
    private final Object oldValue;
    private final Object newValue;

    public FieldDiff(String field, Object oldValue, Object newValue) {
        this.field = field;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getField() {
        return field;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
