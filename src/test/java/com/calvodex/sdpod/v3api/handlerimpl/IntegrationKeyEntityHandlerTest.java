/*
 * Exercises the integration-key REST endpoints end to end through ApiClient, calling as the key of
 * user 2 ("administrator") or of user 3 ("admin2"). Keys are added by one helper and then read
 * back both over HTTP and straight from the IntegrationKey table, so each test can compare the
 * API's answer with the stored row. The tests cover owner-only edit and delete, the decrypt
 * endpoint, and the reassign flow. A reassign is checked for its validation errors, its SMTP mail
 * caught by GreenMail, and the audit-history and system-log rows it writes.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.test.ApiClient.adminKey;
import static com.calvodex.servicedesk.test.ApiClient.call;
import static com.calvodex.servicedesk.test.ApiClient.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.servicedesk.test.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.net.http.HttpResponse;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class IntegrationKeyEntityHandlerTest {

    private static final String KEYS = "/api/v3/integration_keys";

    /**
     * Reads the API key of user 3, whom the reassign test shows is named "admin2" and gets mail at
     * admin2@localhost.
     */
    private static String admin2Key() throws Exception {
        return (String) query("SELECT TECHNICIANKEY FROM TechnicianKey WHERE USERID = 3");
    }

    private static JSONObject addKey(String name, String key) throws Exception {
        // The body is built by string concatenation, so name and key must hold no quotes or
        // backslashes or the request is not valid JSON.
        HttpResponse<String> response = call("POST", KEYS, adminKey(), "{\"integration_key\":{\"name\":\"" + name + "\",\"key\":\"" + key + "\"}}");
        return new JSONObject(response.body()).getJSONObject("integration_key");
    }

    /**
     * Reads the application code nested in response_status, which differs from the HTTP status,
     * for example 4002 alongside HTTP 403.
     */
    private static int statusCode(HttpResponse<String> response) {
        return new JSONObject(response.body()).getJSONObject("response_status").getInt("status_code");
    }

    @Test
    void addsTheKeyEncryptedAndOwnedByTheCallerWhoAloneMayChangeIt() throws Exception {
        JSONObject added = addKey("Monitoring", "mon-1");
        long id = added.getLong("id");
        // The key is owned by whoever made the POST, here user 2, whose name the API returns as
        // "administrator".
        assertEquals(2, added.getJSONObject("owned_by").getLong("id"));
        assertEquals("administrator", added.getJSONObject("owned_by").getString("name"));
        // The API returns the key in its stored, encrypted form; only decrypting the KEYVALUE
        // column gives back the plaintext.
        assertNotEquals("mon-1", added.getString("key"));
        assertEquals("mon-1", CryptoUtil.decrypt((String) query("SELECT KEYVALUE FROM IntegrationKey WHERE KEYID = ?", id)));

        // User 3 is also used as an administrator but does not own the key, so both edit and
        // delete are refused with 4002.
        HttpResponse<String> edit = call("PUT", KEYS + "/" + id, admin2Key(), "{\"integration_key\":{\"name\":\"Other\"}}");
        assertEquals(403, edit.statusCode());
        assertEquals(4002, statusCode(edit));
        assertEquals(4002, statusCode(call("DELETE", KEYS + "/" + id, admin2Key(), null)));
        // The unchanged name shows the refused edit left the row as it was.
        assertEquals("Monitoring", query("SELECT NAME FROM IntegrationKey WHERE KEYID = ?", id));
    }

    @Test
    void decryptShowsTheKeyEachTimeWhileTheRecordKeepsTheCipher() throws Exception {
        JSONObject added = addKey("Backup", "bk-7");
        // Two decrypts in a row return the plaintext both times, so decrypting neither consumes
        // nor rewrites the stored value.
        for (int i = 0; i < 2; i++) {
            assertEquals("bk-7", new JSONObject(call("GET", KEYS + "/" + added.getLong("id") + "/_decrypt", adminKey(), null).body()).getJSONObject("decrypt").getString("key"));
        }
        assertEquals(added.getString("key"), new JSONObject(call("GET", KEYS + "/" + added.getLong("id"), adminKey(), null).body()).getJSONObject("integration_key").getString("key"));
    }

    @Test
    void reassignGivesTheKeyToAnotherAdministratorWithAuditLogAndMail() throws Exception {
        // Starts the test server; the returned base URL is unused here.
        TestServer.start();
        long id = addKey("Handover", "ho-1").getLong("id");
        // Reassigning to the caller's own id 2 fails with HTTP 400, and the error names the
        // owned_by field; user 1 is refused with 4001 instead.
        HttpResponse<String> toCaller = call("PUT", KEYS + "/_reassign", adminKey(), "{\"ids\":\"" + id + "\",\"owned_by\":{\"id\":2}}");
        assertEquals(400, toCaller.statusCode());
        assertEquals("owned_by", new JSONObject(toCaller.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
        assertEquals(4001, statusCode(call("PUT", KEYS + "/_reassign", adminKey(), "{\"ids\":\"" + id + "\",\"owned_by\":{\"id\":1}}")));

        // GreenMail listens on the SMTP port read from the server's configuration, so the reassign
        // mail arrives here; the finally block frees the port even if an assertion fails.
        GreenMail mail = new GreenMail(new ServerSetup(Integer.parseInt(PersistenceInitializer.getConfigurationValue("mail.smtp.port")), "127.0.0.1", "smtp"));
        mail.start();
        try {
            HttpResponse<String> response = call("PUT", KEYS + "/_reassign", adminKey(), "{\"ids\":\"" + id + "\",\"owned_by\":{\"id\":3},\"comments\":\"handover\"}");
            assertEquals(2000, statusCode(response));
            MimeMessage[] mails = mail.getReceivedMessages();
            assertEquals(1, mails.length);
            assertEquals("admin2@localhost", mails[0].getAllRecipients()[0].toString());
        } finally {
            mail.stop();
        }
        assertEquals(3L, query("SELECT OWNERID FROM IntegrationKey WHERE KEYID = ?", id));
        // The comments text from the request is stored on the audit entry, and its diff records
        // technician_id as owner names, not ids.
        Long history = (Long) query("SELECT HISTORYID FROM AdminAuditHistory WHERE ENTITY = 'integration_key' AND ENTITYID = ? AND OPERATION = 'edit' AND COMMENTS = 'handover'", id);
        assertEquals("technician_id administrator admin2", query("SELECT COLUMNNAME || ' ' || OLDVALUE || ' ' || NEWVALUE FROM AdminAuditHistoryDiff WHERE HISTORYID = ?", history));
        assertEquals("Info Update", query("SELECT TYPE || ' ' || ACTION FROM ErrorLog WHERE MESSAGE = ?", "\"administrator\" has reassigned the integration key [ \"Handover\" ] to \"admin2\"."));
        // User 2 no longer owns the key, so a second reassign gets the same 4002 that a non-owner
        // edit gets.
        assertEquals(4002, statusCode(call("PUT", KEYS + "/_reassign", adminKey(), "{\"ids\":\"" + id + "\",\"owned_by\":{\"id\":3}}")));
    }
}
