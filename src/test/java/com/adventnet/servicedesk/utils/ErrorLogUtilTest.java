/*
 * Checks ErrorLogUtil against a running test server. Rows are written through ServiceDeskUtil and
 * ErrorLogUtil and read back with SQL, and attachments are placed under the server's SystemLog
 * folder before addErrorLogEntry takes them over.
 */
package com.adventnet.servicedesk.utils;

import static com.calvodex.servicedesk.test.ApiClient.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.test.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ErrorLogUtilTest {

    @BeforeAll
    static void start() throws Exception {
        // Starts the server once for the class, before any test runs.
        TestServer.start();
    }

    @Test
    void writesRowsAndAttachesFilesToThem() throws Exception {
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Test", "through ServiceDeskUtil", "", ErrorLogUtil.WARNING, ErrorLogUtil.DELETE);
        assertEquals("Warning/Delete", query("SELECT TYPE || '/' || ACTION FROM ErrorLog WHERE MESSAGE = 'through ServiceDeskUtil'"));

        Long id = ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", "Test", "x".repeat(4000), "cause", ErrorLogUtil.ERROR, ErrorLogUtil.ADD, 2L);
        // A 4000-character message comes back cut to 3500 characters.
        assertEquals(3500, query("SELECT length(MESSAGE) FROM ErrorLog WHERE ERRORLOGID = ?", id));
        assertEquals(2L, query("SELECT OWNERID FROM ErrorLog WHERE ERRORLOGID = ?", id));

        File upload = new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "bin/Attachments/SystemLog/1/report.txt");
        upload.getParentFile().mkdirs();
        Files.writeString(upload.toPath(), "report body");
        HashMap<String, String> files = new HashMap<>();
        // The '../' in the name is read as '__', so the file taken is __report.txt in the same
        // folder and report.txt is left alone.
        files.put("../report.txt", "11");
        File traversal = new File(upload.getParentFile(), "__report.txt");
        Files.writeString(traversal.toPath(), "traversal body");
        HashMap<String, Object> details = new HashMap<>();
        details.put("attDetails", files);
        ErrorLogUtil.getInstance().addErrorLogEntry(id, details);

        assertFalse(traversal.exists());
        assertTrue(upload.exists());
        // Attaching a file sets HASATTACHMENT on the log row.
        assertEquals(true, query("SELECT HASATTACHMENT FROM ErrorLog WHERE ERRORLOGID = ?", id));
        String stored = (String) query("SELECT a.FILEPATH FROM SDeskAttachment a JOIN ErrorLogAttachments l ON l.ATTACHMENTID = a.ATTACHMENTID WHERE l.ERRORLOGID = ?", id);
        // The stored FILEPATH is appended to the attachment path after its first two characters,
        // and the file found there holds the __report.txt contents.
        assertEquals("traversal body", Files.readString(new File(ServiceDeskUtil.getInstance().getAttachmentPath() + stored.substring(2)).toPath()));
        upload.delete();
    }

    @Test
    void commonLogFlagIsClearedAfterTheCall() throws Exception {
        Long id = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Common", "common entry", "", ErrorLogUtil.INFO, ErrorLogUtil.UPDATE);
        assertEquals("Info/Update", query("SELECT TYPE || '/' || ACTION FROM ErrorLog WHERE ERRORLOGID = ?", id));
        // The common variant leaves no isCommonNotification flag on the thread once it returns.
        assertEquals(null, com.calvodex.mdh.MDHThreadLocal.getAdditionalInfo("isCommonNotification"));
        ArrayList<?> none = ErrorLogUtil.getInstance().addAndRetAttachmentIdCommon(id, new HashMap<>());
        // An empty details map attaches nothing and gives an empty list.
        assertTrue(none.isEmpty());
    }
}
