package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The input_data of an API call.
 */
public class InputData {

    private final JSONObject inputJSON;
    public final ListInfo listInfoObj;

    public InputData(JSONObject inputJSON) {
        this.inputJSON = inputJSON;
        listInfoObj = new ListInfo(inputJSON.optJSONObject("list_info", new JSONObject()));
    }

    public JSONObject getInputJSON() {
        return inputJSON;
    }
}
