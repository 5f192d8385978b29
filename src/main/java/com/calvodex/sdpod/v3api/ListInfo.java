package com.calvodex.sdpod.v3api;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Which records a list asks for: list_info {row_count, start_index, sort_field, sort_order,
 * search_fields {field: text}}; sort fields, fields and allowed-values details set by handlers.
 */
public class ListInfo {

    public final int rowCount;
    public final int startIndex;
    public String sortField;
    public final boolean ascending;
    public final JSONObject searchFields;
    private JSONArray sortFields;
    private List<String> fieldsRequired;
    private Object allowedValuesInfo;

    public ListInfo(JSONObject listInfo) {
        rowCount = listInfo.optInt("row_count", 10);
        startIndex = listInfo.optInt("start_index", 1);
        sortField = listInfo.optString("sort_field", null);
        ascending = !"desc".equalsIgnoreCase(listInfo.optString("sort_order"));
        searchFields = listInfo.optJSONObject("search_fields", new JSONObject());
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    /** Fields to sort by in turn, [{field}], ahead of sort_field; null for none. */
    public JSONArray getSortFields() {
        return sortFields;
    }

    public void setSortFields(JSONArray sortFields) {
        this.sortFields = sortFields;
    }

    /** The only fields the records are to show; null for all. */
    public List<String> getFieldsRequired() {
        return fieldsRequired;
    }

    public void setFieldsRequired(List<String> fieldsRequired) {
        this.fieldsRequired = fieldsRequired;
    }

    /** The field whose allowed values are listed; null for a plain list. */
    public Object getAllowedValuesInfo() {
        return allowedValuesInfo;
    }

    public void setAllowedValuesInfo(Object allowedValuesInfo) {
        this.allowedValuesInfo = allowedValuesInfo;
    }
}
