package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import org.json.JSONObject;

/**
 * A message pushed to a user's open notification sockets.
 */
public class Message {

    private final String payload;
    private final long id;
    private final String from;
    private final String table;
    private final String type;
    private final String key;

    /** payload: the message's own JSON text; type: e.g. notifCount or desktop_notif; key: what it is about. */
    public Message(String payload, long id, String from, String table, String type, String key) {
        this.payload = payload;
        this.id = id;
        this.from = from;
        this.table = table;
        this.type = type;
        this.key = key;
    }

    /** The message as the socket sends it. */
    public String toJSON() {
        return new JSONObject().put("payload", payload).put("id", id).put("from", from).put("table", table).put("type", type).put("key", key).toString();
    }
}
