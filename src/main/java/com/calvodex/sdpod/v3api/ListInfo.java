package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * Which records a list asks for: list_info {row_count, start_index, sort_field, sort_order,
 * search_fields {field: text}}.
 */
public class ListInfo {

    public final int rowCount;
    public final int startIndex;
    public final String sortField;
    public final boolean ascending;
    public final JSONObject searchFields;

    public ListInfo(JSONObject listInfo) {
        rowCount = listInfo.optInt("row_count", 10);
        startIndex = listInfo.optInt("start_index", 1);
        sortField = listInfo.optString("sort_field", null);
        ascending = !"desc".equalsIgnoreCase(listInfo.optString("sort_order"));
        searchFields = listInfo.optJSONObject("search_fields", new JSONObject());
    }
}
