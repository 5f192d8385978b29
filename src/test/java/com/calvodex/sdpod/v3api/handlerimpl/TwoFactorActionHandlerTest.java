/*
 * Checks the audit history of two-factor action records through the v3 API. An audit row seeded
 * under another helpdesk sits beside the rows the PUT and DELETE might write, and the history
 * listing must show only the PUT's edit, with its field diff. A direct count on the table then
 * proves the DELETE wrote no row.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.test.ApiClient.adminKey;
import static com.calvodex.servicedesk.test.ApiClient.call;
import static com.calvodex.servicedesk.test.ApiClient.query;
import static com.calvodex.servicedesk.test.ApiClient.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TwoFactorActionHandlerTest {

    @Test
    void historyListsTheSettingsChangesOfNoOtherHelpdeskAndDeleteWritesNone() throws Exception {
        update("INSERT INTO TwoFactorAction (ID) VALUES (77)");
        // HELPDESKID differs from the helpdesk the API key works in, so the listing must leave
        // this row out, yet it still counts in the table total below.
        update("INSERT INTO AdminAuditHistory (HISTORYID, ENTITY, ENTITYID, OPERATION, OPERATEDTIME, HELPDESKID) VALUES (990077, 'two_factor_action', 77, 'edit', 1, 990077)");
        call("PUT", "/api/v3/two_factor_actions/77", adminKey(), "{\"two_factor_action\":{\"mail_server_settings\":true}}");
        call("DELETE", "/api/v3/two_factor_actions/77", adminKey(), null);

        JSONArray history = new JSONObject(call("GET", "/api/v3/two_factor_actions/_history", adminKey(), null).body()).getJSONArray("history");
        JSONArray ofRecord = new JSONArray();
        history.forEach(entry -> {
            if (((JSONObject) entry).getLong("entity_id") == 77) {
                ofRecord.put(entry);
            }
        });
        // Exactly one entry for record 77, although the table holds two rows for it.
        assertEquals(1, ofRecord.length());
        assertEquals("edit", ofRecord.getJSONObject(0).getString("operation"));
        JSONObject diff = ofRecord.getJSONObject(0).getJSONArray("diff").getJSONObject(0);
        assertEquals("mail_server_settings", diff.getJSONObject("field").getString("name"));
        assertEquals("false true", diff.getString("old_value") + " " + diff.getString("new_value"));
        // Two rows are the seeded one plus the PUT's edit, so a row written by the DELETE would
        // make this three.
        assertEquals(2L, query("SELECT count(*) FROM AdminAuditHistory WHERE ENTITY = 'two_factor_action' AND ENTITYID = 77"));
    }
}
