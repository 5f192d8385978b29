/*
 * Drives help desk creation, renaming and deletion through the portals API of a running server and
 * checks the effects: listener hooks in the logs, files under the server's root, and rows in
 * shared tables. Further tests cover first-start data, an XML data load that fails, and the
 * per-help-desk administrator cache. Loggers are recorded with handlers that collect raw messages.
 * Because all tests share one database and one root folder, tests that add help desks delete them
 * and reset the shared rows in finally blocks.
 */
package com.calvodex.mdh;

import static com.calvodex.servicedesk.test.ApiClient.adminKey;
import static com.calvodex.servicedesk.test.ApiClient.call;
import static com.calvodex.servicedesk.test.ApiClient.query;
import static com.calvodex.servicedesk.test.ApiClient.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.xml.DynamicValueHandlingException;
import com.adventnet.persistence.xml.XmlDataPopulator;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Help desks added, renamed and deleted through /api/v3/portals, with the hooks' work on disk and in the database. */
class MDHFactoryTest {

    private static final String HOME = SDDataManager.getInstance().getRootDir();
    /** Held so that the loggers keep their handlers until the classes that log get them. */
    private static final List<Logger> LOGGERS = new ArrayList<>();

    /**
     * Paths are appended to the root folder directly, so they are written without a leading slash.
     */
    private static File file(String path) {
        return new File(HOME + path);
    }

    /**
     * Sends the new name as portal.name and reads the new help desk's id from the portal object of
     * the reply.
     */
    private static long create(String name) throws Exception {
        HttpResponse<String> response = call("POST", "/api/v3/portals", adminKey(), new JSONObject().put("portal", new JSONObject().put("name", name)).toString());
        return new JSONObject(response.body()).getJSONObject("portal").getLong("id");
    }

    /**
     * Returns the API's status code from the reply rather than the HTTP status: 2000 when the desk
     * is deleted, 4002 when deletion is refused.
     */
    private static int delete(long id) throws Exception {
        return new JSONObject(call("DELETE", "/api/v3/portals/" + id, adminKey(), null).body()).getJSONObject("response_status").getInt("status_code");
    }

    /**
     * The help desk's place in the ordering. The first added desk gets 2, and the numbers close up
     * when a desk is deleted.
     */
    private static Object index(long id) throws Exception {
        return query("SELECT REORDERED_INDEX FROM HelpDeskDetails WHERE ID = ?", id);
    }

    /** The messages the logger of the class logs while it is on. */
    private static List<String> record(Class<?> loggerClass) {
        // Handlers are never removed, so each list keeps filling for the rest of the run, and
        // tests only look for the messages they expect.
        List<String> messages = new ArrayList<>();
        Logger logger = Logger.getLogger(loggerClass.getName());
        LOGGERS.add(logger);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return messages;
    }

    /** Drops the rows that creating help desks added to shared tables; brings back the rule that going back to one help desk deleted. */
    private static void restoreSingleHelpdeskState() throws Exception {
        // Creating help desks adds EscalateToN rows, and dropping back to one help desk deletes
        // OPERATION_TFA_1, which the insert puts back unless it is already there.
        update("DELETE FROM EscalateToN");
        update("INSERT INTO AccessRule (NAME, ISENABLED) VALUES ('OPERATION_TFA_1', TRUE) ON CONFLICT DO NOTHING");
    }

    @Test
    void createSetsUpTheHelpdeskAndDeleteRemovesItsTraces() throws Exception {
        // OPERATION_TFA is enabled for this test and switched off again in the finally block.
        update("UPDATE AccessRule SET ISENABLED = TRUE WHERE NAME = 'OPERATION_TFA'");
        List<String> hooks = record(MDHListener.class);
        long hr = 0, facilities = 0;
        try {
            hr = create("HR Desk");
            assertEquals(2, index(hr));
            // Only the messages starting with >>>>> come from the hooks, and they must arrive in
            // this order.
            assertEquals(List.of(">>>>> MDHListener's preInvokeForInstanceCreate method invoked...", ">>>>> MDHListener's postInvokeForInstanceCreate method invoked...",
                    ">>>>> MDHListener's afterInstanceCreate method invoked..."), hooks.stream().filter(m -> m.startsWith(">>>>>")).toList());
            for (String path : List.of("custom/widgets/SSP_" + hr + "/PreviewImages/classic.svg", "custom/style/user_styles_" + hr + ".css", "ZIA/dataset/customized-reopen-" + hr + ".csv",
                    "ZIA/bot/sdpbot_" + hr + ".json", "ZIA/dataset/approval/emailapproval-" + hr + ".csv")) {
                assertTrue(file(path).exists(), path);
            }
            // After the first extra help desk, password-protected attachments are allowed, and the
            // new desk's own secure-attachment config requires them.
            assertEquals("true", query("SELECT PARAMVALUE FROM AttachmentConfig WHERE PARAMETER = 'IS_ALLOWED_TO_CREATE_PASSWORD_PROTECTED_ATTACHMENT'"));
            assertEquals(true, query("SELECT ISPASSWORDPROTECTED FROM ESMSecureAttachmentConfig e JOIN AttachmentAuthConfig a ON a.ID = e.AUTHENTICATIONID WHERE HELPDESKID = ?", hr));
            assertEquals(1L, query("SELECT count(*) FROM EscalateToN WHERE XPATH = 'change.change_manager' AND ESCALATETOID = 1 AND USERID = 1"));
            assertEquals(1L, query("SELECT count(*) FROM EscalateToN WHERE XPATH = 'change.roles[?(@.role.id=='||(SELECT ID FROM ChangeRoles WHERE NAME = 'LineManager')||')].user'"));
            // The two change escalations checked above are among the five EscalateToN rows that
            // exist after the first creation.
            assertEquals(5L, query("SELECT count(*) FROM EscalateToN"));
            assertEquals("10:15", query("SELECT HOUR||':'||MINUTE FROM Schedule WHERE SCHEDULE_NAME = ?", "ApprovalReminderSchedule_" + hr));
            // MINUTE is not zero-padded, so ten o'clock reads 10:0.
            assertEquals("10:0", query("SELECT HOUR||':'||MINUTE FROM Schedule WHERE SCHEDULE_NAME = ?", "ApprovalClarificationReminderSchedule_" + hr));
            assertEquals(3L, query("SELECT count(*) FROM GlobalConfig WHERE CATEGORY = 'ESM_OUTGOING_MAIL'"));
            assertEquals("true", query("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'SECURITY_BANNER'"));

            // With the banner switched off before a second creation, that creation must leave it
            // off.
            update("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'SECURITY_BANNER'");
            facilities = create("Facilities");
            assertEquals(3, index(facilities));
            assertEquals("false", query("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'SECURITY_BANNER'"));

            File script = file("custom/scripts/CustomScripts_PORTALID_" + hr + ".js");
            script.getParentFile().mkdirs();
            Files.writeString(script.toPath(), "//");
            // These traces, together with the per-desk access rule below, are what deleting the
            // help desk has to remove.
            file("conf/truststore/" + hr).mkdirs();
            update("INSERT INTO AccessRule (NAME, ISENABLED) VALUES (?, TRUE)", "OPERATION_TFA_" + hr);
            assertEquals(2000, delete(hr));
            // With HR Desk gone, Facilities moves from index 3 to 2.
            assertEquals(2, index(facilities));
            assertFalse(script.exists() || file("conf/truststore/" + hr).exists() || file("custom/style/user_styles_" + hr + ".css").exists());
            // Zero marks the desk as already deleted, so the finally block does not delete it
            // again.
            hr = 0;
            // In LIKE each underscore matches any one character, so the pattern catches
            // OPERATION_TFA followed by two or more characters, including OPERATION_TFA_1. That
            // name is excluded so that only the deleted desk's rule is counted.
            assertEquals(0L, query("SELECT count(*) FROM AccessRule WHERE NAME LIKE 'OPERATION_TFA__%' AND NAME <> 'OPERATION_TFA_1'"));
            // The outgoing-mail rows stay while more than one help desk remains.
            assertEquals(3L, query("SELECT count(*) FROM GlobalConfig WHERE CATEGORY = 'ESM_OUTGOING_MAIL'"));

            for (String path : List.of("fileAttachments/" + facilities, "mediaFiles/" + facilities, "conf/truststore/esm_directory")) {
                file(path).mkdirs();
            }
            // One trust-store row has no help desk and one belongs to help desk 1; deleting down
            // to one help desk must remove only the first.
            update("INSERT INTO CustomTrustStore (ID, HELPDESKID) VALUES (900, NULL), (901, 1)");
            update("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'SECURITY_BANNER'");
            assertEquals(2000, delete(facilities));
            for (String path : List.of("fileAttachments/" + facilities, "mediaFiles/" + facilities, "conf/truststore/esm_directory", "custom/widgets/SSP_" + facilities,
                    "ZIA/bot/sdpbot_" + facilities + ".json", "ZIA/dataset/approval/emailapproval-" + facilities + ".csv", "ZIA/dataset/customized-reopen-" + facilities + ".csv")) {
                assertFalse(file(path).exists(), path);
            }
            facilities = 0;
            // Back to a single help desk, the outgoing-mail rows and the OPERATION_TFA_1 rule are
            // gone, and the banner is off again although it was switched on just before.
            assertEquals(0L, query("SELECT count(*) FROM GlobalConfig WHERE CATEGORY = 'ESM_OUTGOING_MAIL'"));
            assertEquals("901", query("SELECT string_agg(ID::text, ',') FROM CustomTrustStore"));
            assertNull(query("SELECT NAME FROM AccessRule WHERE NAME = 'OPERATION_TFA_1'"));
            assertEquals("false", query("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'SECURITY_BANNER'"));
        } finally {
            // Deletes any desk that a failed assertion left behind, then resets the shared rows.
            for (long id : new long[]{hr, facilities}) {
                if (id != 0) {
                    delete(id);
                }
            }
            update("DELETE FROM CustomTrustStore");
            update("UPDATE AccessRule SET ISENABLED = FALSE WHERE NAME = 'OPERATION_TFA'");
            restoreSingleHelpdeskState();
        }
    }

    @Test
    void createWithoutTheDefaultThemeFailsAndLeavesNoHelpdesk() throws Exception {
        File theme = file("custom/style/user_styles_Blue.css");
        // The default Blue theme is moved aside so that creation fails. It is moved back in the
        // finally block whether or not the call succeeded.
        File moved = file("custom/style/user_styles_Blue.css.moved");
        List<String> messages = record(MDHUtil.class);
        Object before = query("SELECT count(*) FROM HelpDeskDetails");
        assertTrue(theme.renameTo(moved));
        try {
            HttpResponse<String> response = call("POST", "/api/v3/portals", adminKey(), "{\"portal\":{\"name\":\"Broken Desk\"}}");
            assertEquals(4004, new JSONObject(response.body()).getJSONObject("response_status").getInt("status_code"));
        } finally {
            assertTrue(moved.renameTo(theme));
        }
        String message = messages.stream().filter(m -> m.startsWith("Theme properties file doesn't exists ---> ")).findFirst().orElseThrow();
        // The new desk's id is known only from the logged path: a message ending in
        // user_styles_7.css gives 7.
        String id = message.replaceAll(".*user_styles_([0-9]+)\\.css$", "$1");
        // Neither the desk's widgets folder nor its HelpDeskDetails row remains after the failure.
        assertFalse(file("custom/widgets/SSP_" + id).exists());
        assertEquals(before, query("SELECT count(*) FROM HelpDeskDetails"));
        // The reopen dataset file may still be on disk, so it is removed here.
        Files.deleteIfExists(file("ZIA/dataset/customized-reopen-" + id + ".csv").toPath());
    }

    @Test
    void renameRunsTheUpdateHooksAndTheDefaultHelpdeskCannotBeDeleted() throws Exception {
        long id = create("Legal Desk");
        try {
            // Recording starts after creation, so only the update hooks are in the list.
            List<String> hooks = record(MDHListener.class);
            HttpResponse<String> response = call("PUT", "/api/v3/portals/" + id, adminKey(), "{\"portal\":{\"name\":\"Legal and Compliance\"}}");
            assertEquals("Legal and Compliance", new JSONObject(response.body()).getJSONObject("portal").getString("name"));
            assertEquals("Legal and Compliance", query("SELECT NAME FROM HelpDeskDetails WHERE ID = ?", id));
            assertEquals(List.of(">>>>> MDHListener's preInvokeForInstanceUpdate method invoked...", ">>>>> MDHListener's postInvokeForInstanceUpdate method invoked...",
                    ">>>>> MDHListener's afterInstanceUpdate method invoked..."), hooks.stream().filter(m -> m.startsWith(">>>>>")).toList());
            // Help desk 1, the default, cannot be deleted, and the call gets 4002.
            assertEquals(4002, delete(1));
        } finally {
            delete(id);
            restoreSingleHelpdeskState();
        }
    }

    @Test
    void theFirstStartStoresTheDataWithNamesResolvedToIds() throws Exception {
        // Makes a request first, so the checks below run against a started server.
        call("GET", "/api/v3/portals", adminKey(), null);
        // Help desk names in the stored data are resolved to ids, so these joins find the rows by
        // name.
        assertEquals(false, query("SELECT ISPASSWORDPROTECTED FROM ESMSecureAttachmentConfig WHERE HELPDESKID = 1"));
        assertEquals("CAB,ChangeManager", query("SELECT string_agg(r.NAME, ',' ORDER BY r.NAME) FROM changewf_rolesconfigurations c JOIN ChangeRoles r ON r.ID = c.ROLEID"
                + " JOIN Change_StatusDefinition s ON s.WFSTATUSID = c.STATUSID WHERE s.NAME = 'Approval Pending'"));
        assertEquals("Change Closure", query("SELECT n.NAME FROM Change_StatusDefinition s JOIN NotificationContent n ON n.NOTIFICATIONCONTENTID = s.NOTIFICATIONCONTENTID WHERE s.NAME = 'Completed'"));
    }

    @Test
    void aHandlerEntryWithoutComparatorStoresNothing() throws Exception {
        File data = File.createTempFile("helpdesk-data", ".xml");
        // The handler entry gives a referred table, a referred column and a criteria column but no
        // comparator, and the load rejects it.
        Files.writeString(data.toPath(), "<data><dynamic-value-handler table=\"ESMSecureAttachmentConfig\" column=\"HELPDESKID\" class=\"com.calvodex.mdh.CommonMDHDynamicHandler\">"
                + "<property name=\"referred-table\" value=\"HelpDeskDetails\"/><property name=\"referred-column\" value=\"ID\"/><property name=\"criteria-column\" value=\"NAME\"/>"
                + "</dynamic-value-handler><ChangeRoles NAME=\"Reviewer\"/><ESMSecureAttachmentConfig HELPDESKID=\"IT Helpdesk\"/></data>");
        try {
            DynamicValueHandlingException e = assertThrows(DynamicValueHandlingException.class, () -> XmlDataPopulator.populate(data));
            assertEquals("Error occured while Loading the patterns", e.getMessage());
            // The role listed before the failing entry is not stored either, so the load stores
            // nothing.
            assertNull(query("SELECT ID FROM ChangeRoles WHERE NAME = 'Reviewer'"));
        } finally {
            data.delete();
        }
    }

    @Test
    void administratorsAreCachedPerHelpdesk() throws Exception {
        MDHUtil util = MDHUtil.getInstance();
        Map<Long, Long> admins = util.getSDAdminList(1L);
        // The schema's administrators: administrator (account 1) and admin2 (account 2).
        assertEquals(Map.of(2L, 1L, 3L, 2L), admins);
        // The second call gets the same cached map as the first, and a null help desk gives null.
        assertSame(admins, util.getSDAdminList(1L));
        assertNull(util.getSDAdminList(null));
        JSONObject admin = new JSONObject("{\"associated_roles\":[{\"name\":\"SDAdmin\"}]}");
        JSONObject none = new JSONObject("{\"associated_roles\":[]}");
        // The cache updates act on the help desk held in MDHThreadLocal, which is cleared again in
        // the finally block.
        MDHThreadLocal.setHelpdeskId(1L);
        try {
            // With the SDAdmin role only in the first JSON, user 2 leaves help desk 1's list,
            // while help desk 99's list is untouched.
            util.updateSDAdminFromCache(2L, admin, none, "user");
            assertEquals(Map.of(3L, 2L), util.getSDAdminList(1L));
            assertEquals(Map.of(2L, 1L, 3L, 2L), util.getSDAdminList(99L));
            // With the role only in the second JSON, user 2 comes back with its former value.
            util.updateSDAdminFromCache(2L, none, admin, "user");
            assertEquals(Map.of(2L, 1L, 3L, 2L), util.getSDAdminList(1L));
        } finally {
            MDHThreadLocal.setHelpdeskId(null);
        }
    }

    @Test
    void aUserWithoutRolesWhoBecomesAdministratorIsCached() throws Exception {
        MDHUtil util = MDHUtil.getInstance();
        JSONObject admin = new JSONObject("{\"associated_roles\":[{\"name\":\"SDAdmin\"}]}");
        MDHThreadLocal.setHelpdeskId(1L);
        try {
            util.updateSDAdminFromCache(2L, admin, new JSONObject("{\"associated_roles\":[]}"), "user");
            // A first JSON with no associated_roles key at all still lets the user be added.
            util.updateSDAdminFromCache(2L, new JSONObject(), admin, "user");
            assertEquals(Map.of(2L, 1L, 3L, 2L), util.getSDAdminList(1L));
        } finally {
            // Adds user 2 back in the finally block, so a failed assertion does not leave the
            // shared cache without that user.
            util.addSDAdminToCache(2L);
            MDHThreadLocal.setHelpdeskId(null);
        }
    }
}
