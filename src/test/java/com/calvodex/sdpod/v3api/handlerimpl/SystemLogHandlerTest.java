/*
 * Exercises the system-log endpoints over HTTP for admin and non-admin callers. The
 * logWithAttachment fixture writes a log entry through ErrorLogUtil and stores a text file whose
 * name and content are the message. It then links that file to the entry as an attachment, so a
 * download can be checked against the message. The tests cover search, view, download by API key
 * or by file token, refusal of non-admin users, deleting one entry, and a purge. The purge is held
 * up by a table lock so a second, overlapping purge can be checked.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.test.ApiClient.adminKey;
import static com.calvodex.servicedesk.test.ApiClient.awaitBlockedBy;
import static com.calvodex.servicedesk.test.ApiClient.call;
import static com.calvodex.servicedesk.test.ApiClient.query;
import static com.calvodex.servicedesk.test.ApiClient.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.FileInfoUtil;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SystemLogHandlerTest {

    private static Long logWithAttachment(String message) throws Exception {
        Long id = ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", "Test", message, "", ErrorLogUtil.INFO, ErrorLogUtil.ADD, 2L);
        // The file lives under the server home's bin/Attachments/SystemLog/1, and its content
        // equals the message, which the download assertions rely on.
        File upload = new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "bin/Attachments/SystemLog/1/" + message + ".txt");
        upload.getParentFile().mkdirs();
        Files.writeString(upload.toPath(), message);
        HashMap<String, Object> details = new HashMap<>();
        // attDetails maps the file's name to a value, and addErrorLogEntry attaches the file named
        // there to the log id.
        details.put("attDetails", new HashMap<>(java.util.Map.of(upload.getName(), "1")));
        ErrorLogUtil.getInstance().addErrorLogEntry(id, details);
        return id;
    }

    private static Long attachmentOf(Long logId) throws Exception {
        return (Long) query("SELECT ATTACHMENTID FROM ErrorLogAttachments WHERE ERRORLOGID = ?", logId);
    }

    @Test
    void listsViewsAndDownloadsForAnAdministrator() throws Exception {
        Long id = logWithAttachment("viewable");
        // The search term "VIEWABLE" matches the message "viewable", so the search ignores case.
        // With one row sorted by newest time, the test relies on the entry just made being the
        // newest match.
        JSONObject list = new JSONObject(call("GET", "/api/v3/system_logs", adminKey(),
                "{\"list_info\":{\"row_count\":1,\"sort_field\":\"occurred_time\",\"sort_order\":\"desc\",\"search_fields\":{\"message\":\"VIEWABLE\"}}}").body());
        assertEquals(id, list.getJSONArray("system_logs").getJSONObject(0).getLong("id"));
        assertEquals(1, list.getJSONObject("list_info").getInt("row_count"));

        JSONObject one = new JSONObject(call("GET", "/api/v3/system_logs/" + id, adminKey(), null).body()).getJSONObject("systemlog");
        assertTrue(one.getBoolean("has_attachment"));
        assertTrue(one.isNull("helpdesk"));

        String download = "/api/v3/system_logs/" + id + "/attachments/" + attachmentOf(id) + "/_download";
        assertEquals("viewable", call("GET", download, adminKey(), null).body());
        // A file token made for this log id allows the download with no API key, while a token
        // made for id + 1 gets 403, so the token is tied to its log.
        String token = FileInfoUtil.getInstance().getFileToken("systemlog", id, null, null);
        assertEquals("viewable", call("GET", download + "?key=" + token, null, null).body());
        String otherLog = FileInfoUtil.getInstance().getFileToken("systemlog", id + 1, null, null);
        assertEquals(403, call("GET", download + "?key=" + otherLog, null, null).statusCode());
    }

    @Test
    void refusesUsersWithoutTheAdministratorRole() throws Exception {
        // User 900 gets only a user row and a key; ON CONFLICT DO NOTHING keeps reruns from
        // failing on the existing rows.
        update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (900, 'requester') ON CONFLICT DO NOTHING");
        update("INSERT INTO TechnicianKey (TECHNICIANKEY, USERID) VALUES ('REQUESTER-KEY', 900) ON CONFLICT DO NOTHING");
        HttpResponse<String> response = call("GET", "/api/v3/system_logs", "REQUESTER-KEY", null);
        assertEquals(403, response.statusCode());
        assertEquals(4002, new JSONObject(response.body()).getJSONObject("response_status").getInt("status_code"));
    }

    @Test
    void deletesOneEntryAndMarksItsFilesDeleted() throws Exception {
        Long id = logWithAttachment("deletable");
        Long attachment = attachmentOf(id);
        assertEquals(200, call("DELETE", "/api/v3/system_logs/" + id, adminKey(), null).statusCode());
        // query returns null when no row matches, so the log row itself is gone.
        assertEquals(null, query("SELECT ERRORLOGID FROM ErrorLog WHERE ERRORLOGID = ?", id));
        // Unlike the purge below, deleting one entry keeps the SDeskAttachment row and only flags
        // it ISDELETED.
        assertEquals(true, query("SELECT ISDELETED FROM SDeskAttachment WHERE ATTACHMENTID = ?", attachment));
        assertEquals(404, call("GET", "/api/v3/system_logs/" + id, adminKey(), null).statusCode());
    }

    @Test
    void purgeRemovesAttachmentsThenRowsAndRefusesASecondPurgeMeanwhile() throws Exception {
        Long id = logWithAttachment("purgeable");
        String stored = (String) query("SELECT FILEPATH FROM SDeskAttachment WHERE ATTACHMENTID = ?", attachmentOf(id));
        File file = new File(ServiceDeskUtil.getInstance().getAttachmentPath() + stored.substring(2));
        assertTrue(file.exists());
        CompletableFuture<HttpResponse<String>> first;
        // A separate connection holds an ACCESS EXCLUSIVE lock on ErrorLog inside an open
        // transaction, which keeps the first purge from completing while the lock is held.
        try (Connection lock = RelationalAPI.getInstance().getConnection()) {
            lock.setAutoCommit(false);
            lock.createStatement().execute("LOCK TABLE ErrorLog IN ACCESS EXCLUSIVE MODE");
            // The first purge runs on another thread so this one can keep the lock; the checked
            // exception is wrapped because the supplier cannot throw it.
            first = CompletableFuture.supplyAsync(() -> {
                try {
                    return call("DELETE", "/api/v3/system_logs/_purge", adminKey(), null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            awaitBlockedBy(lock, first::isDone);
            assertFalse(first.isDone());
            // The second purge returns while the lock is still held, so its refusal with 4001
            // comes without waiting on ErrorLog.
            HttpResponse<String> second = call("DELETE", "/api/v3/system_logs/_purge", adminKey(), null);
            assertEquals(4001, new JSONObject(second.body()).getJSONObject("response_status").getInt("status_code"));
            // Rolling back releases the lock; first.get() below then waits for the blocked purge
            // to finish.
            lock.rollback();
        }
        JSONObject purged = new JSONObject(first.get().body());
        assertEquals("success", purged.getJSONObject("response_status").getString("status"));
        // The purge removes every ErrorLog row, not just this test's entry, and deletes the
        // attachment file from disk.
        assertEquals(0L, query("SELECT count(*) FROM ErrorLog"));
        assertFalse(file.exists());
    }
}
