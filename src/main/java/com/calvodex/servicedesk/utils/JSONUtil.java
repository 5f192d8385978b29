package com.calvodex.servicedesk.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for JSON text.
 */
public class JSONUtil {

    /** Whether the text is a JSON object. */
    public static boolean isJSONObjectString(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
