/*
 * Collects the messages of one API response as JSON objects in one array, alongside the response's
 * status. The status starts as SUCCESS and addFailure sets it to FAILED; adding a success message
 * does not set it back.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages of an API response.
 */
public class EntityMessages {

    final JSONArray messages = new JSONArray();
    MessageType status = MessageType.SUCCESS;

    public void addLocalizedSuccessMessage(String i18nKey) {
        messages.put(new JSONObject().put("type", "success").put("message", SDPAPIUtil.getI18NString(i18nKey)));
    }

    public void addFailure(Exception e) {
        // Only an SDPAPIException carries its own code and field; any other exception gets code
        // 4004 and no field, which putOpt leaves out.
        int code = e instanceof SDPAPIException ? ((SDPAPIException) e).getErrorCode() : 4004;
        String field = e instanceof SDPAPIException ? ((SDPAPIException) e).getFieldName() : null;
        messages.put(new JSONObject().put("type", "failed").put("status_code", code).put("message", e.getMessage()).putOpt("field", field));
        status = MessageType.FAILED;
    }

    public MessageType getStatus() {
        return status;
    }

    public JSONArray getMessages() {
        return messages;
    }
}
