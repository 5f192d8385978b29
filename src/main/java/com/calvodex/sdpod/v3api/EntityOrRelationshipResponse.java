/*
 * Collects an operation's data, list information, links and message groups, then renders them as
 * one JSON object with a response_status block. The status is derived from the messages when the
 * JSON is built, so messages added up to that point count.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of an API operation: its data under the entity's name, list information, links and
 * messages.
 */
public class EntityOrRelationshipResponse {

    private final String name;
    private final boolean isBulk;
    private Object data;
    private JSONObject listInfo;
    private JSONArray links;
    private final List<EntityMessages> messages = new ArrayList<>();

    public EntityOrRelationshipResponse(String name) {
        this(name, false);
    }

    public EntityOrRelationshipResponse(String name, boolean isBulk) {
        this.name = name;
        this.isBulk = isBulk;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setListInfo(JSONObject listInfo) {
        this.listInfo = listInfo;
    }

    public void setLinks(JSONArray links) {
        this.links = links;
    }

    public void addMessages(EntityMessages entityMessages) {
        messages.add(entityMessages);
    }

    /** FAILED when any message is a failure. */
    public MessageType getFinalStatus() {
        // With no messages, anyMatch is false, so an empty response reports SUCCESS.
        return messages.stream().anyMatch(m -> m.getStatus() == MessageType.FAILED) ? MessageType.FAILED : MessageType.SUCCESS;
    }

    /** The result of the operation, e.g. {"request":{...},"response_status":{...}} for a GET. */
    public JSONObject getResultJSON(EntityOperation operation) {
        // The operation does not change the output; every operation renders the same shape.
        return getResultJSON();
    }

    public JSONObject getResultJSON() {
        JSONObject result = new JSONObject();
        // The data goes under the response's name; JSONObject.put with a null value removes the
        // key, so when there is no data there is no such key.
        result.put(name, data);
        // putOpt skips null values, so list_info and links appear only when a handler set them.
        result.putOpt("list_info", listInfo);
        result.putOpt("links", links);
        boolean success = getFinalStatus() == MessageType.SUCCESS;
        // A success gives status_code 2000 and a failure gives 4000.
        JSONObject status = new JSONObject().put("status_code", success ? 2000 : 4000).put("status", success ? "success" : "failed");
        JSONArray allMessages = new JSONArray();
        // The messages of all groups are flattened into one array in the order they were added;
        // the messages key is left out when there are none.
        messages.forEach(m -> m.getMessages().forEach(allMessages::put));
        if (!allMessages.isEmpty()) {
            status.put("messages", allMessages);
        }
        return result.put("response_status", status);
    }
}
