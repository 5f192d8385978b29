/*
 * Checks FileInfoUtil without a running server: picking a free file name in a folder, building
 * relative storage paths, and issuing and checking file tokens. The token test puts a user id on
 * the thread, because the expected results change with that user, and clears it again in a finally
 * block.
 */
package com.calvodex.servicedesk.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileInfoUtilTest {

    @Test
    void namesAreMadeUniqueInTheFolderIgnoringCase(@TempDir Path folder) throws Exception {
        Files.createFile(folder.resolve("report.pdf"));
        Files.createFile(folder.resolve("REPORT(1).pdf"));
        // report.pdf exists, and REPORT(1).pdf takes suffix (1) regardless of case, so the next
        // free name is report(2).pdf.
        assertEquals("report(2).pdf", FileInfoUtil.checkAndUpdateFileName(folder.toString(), "report.pdf"));
        // A name that is not yet in the folder comes back unchanged.
        assertEquals("notes.txt", FileInfoUtil.checkAndUpdateFileName(folder.toString(), "notes.txt"));
        // A folder that does not exist is no error, and the slash in the name becomes an
        // underscore.
        assertEquals("a_b.txt", FileInfoUtil.checkAndUpdateFileName(folder.resolve("missing").toString(), "a/b.txt"));
    }

    @Test
    void storagePathsAreRelativeUnderTheirFolder() throws Exception {
        // On Windows the separator is a backslash, which must be doubled to match itself in a
        // regular expression.
        String sep = File.separator.equals("\\") ? "\\\\" : File.separator;
        // With true the path goes under fileAttachments. The file name is 32 lowercase hex
        // characters and the extension is lowercased, so .PDF becomes .pdf.
        assertTrue(FileInfoUtil.constructFilePathWithUniqueName("systemlog", "Report.PDF", true)
                .matches("\\.\\." + sep + "fileAttachments" + sep + "systemlog" + sep + "[A-Za-z]{3}[0-9]{4}" + sep + "[0-9]{2}" + sep + "[0-9]{2}" + sep + "[0-9a-f]{32}\\.pdf"));
        assertTrue(FileInfoUtil.constructFilePathWithUniqueName("user", "photo.png", false).startsWith(".." + File.separator + "mediaFiles" + File.separator + "user" + File.separator));
    }

    @Test
    void fileTokensCheckTheRecordExpiryAndUser() throws Exception {
        FileInfoUtil util = FileInfoUtil.getInstance();
        Entity systemLog = Entity.getByName("systemlog");
        // The attachment 9 sits under systemlog record 5, so a token for systemlog 5 is valid for
        // this navigation.
        NavigationInfo nested = new NavigationInfo(Entity.getByName("attachment"), 9L, null, new NavigationInfo(systemLog, 5L, null, null));
        MDHThreadLocal.setUserId(2L);
        try {
            assertTrue(util.isValidToken(util.getFileToken("systemlog", 5L, 2L, null), nested));
            // A token for another record, or one that expired a millisecond ago, yields false
            // rather than an exception.
            assertFalse(util.isValidToken(util.getFileToken("systemlog", 6L, null, null), nested));
            assertFalse(util.isValidToken(util.getFileToken("systemlog", 5L, null, System.currentTimeMillis() - 1), nested));
            assertFalse(util.isValidToken("", nested));
            // A token made for user 3 while the thread's user is 2 throws with code 4002.
            assertEquals(4002, assertThrows(SDPAPIException.class, () -> util.isValidToken(util.getFileToken("systemlog", 5L, 3L, null), nested)).getErrorCode());
            assertEquals(4001, assertThrows(SDPAPIException.class, () -> util.isValidToken("not-a-token", nested)).getErrorCode());
            // A decrypted payload of one field, or of five fields, is refused with 4001, like text
            // that is not a token at all.
            assertEquals(4001, assertThrows(SDPAPIException.class, () -> util.isValidToken(SDPAPIUtil.encrypt("systemlog"), nested)).getErrorCode());
            assertEquals(4001, assertThrows(SDPAPIException.class, () -> util.isValidToken(SDPAPIUtil.encrypt("systemlog,5,2,9999999999999,extra"), nested)).getErrorCode());
        } finally {
            MDHThreadLocal.setUserId(null);
        }
    }
}
