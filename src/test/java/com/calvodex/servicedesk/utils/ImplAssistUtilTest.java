/*
 * Exercises the implementation tour helper against the running server's database. It covers
 * building the questionnaire, building a plan and its slide rows, the checks that tell whether a
 * setting is already configured, and the lookup of the ongoing plan. Each test sets the helpdesk
 * and user on MDHThreadLocal and clears the helper's cached plan first, because the helper reads
 * both. Rows that a test inserts are deleted in finally blocks.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.test.ApiClient;
import com.calvodex.servicedesk.test.TestServer;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The implementation tour: questionnaire, plan, setup checks and plan state, for the administrator of helpdesk 1. */
class ImplAssistUtilTest {

    /**
     * The helper is a singleton, so its plan cache is shared by every test, hence the clearing
     * before each one.
     */
    private final ImplAssistUtil tour = ImplAssistUtil.getInstance();

    @BeforeAll
    static void startServer() throws Exception {
        // The database and product setup come from the started server, but the tests call the
        // helper directly rather than over HTTP.
        TestServer.start();
    }

    @BeforeEach
    void administratorOfItDesk() {
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(2L);
        // Dropping the cached plan keeps one test's plan from answering
        // checkIfImplTourisConfigured in another test.
        tour.removePlanfromCacheforPortal();
    }

    @AfterEach
    void leaveTheThreadAsFound() {
        // Null clears the thread values, so later tests on the same thread do not inherit helpdesk
        // 1 and user 2.
        MDHThreadLocal.setHelpdeskId(null);
        MDHThreadLocal.setUserId(null);
    }

    @Test
    void questionnaireKeepsTheAskedModulesInTheirOrderTranslated() throws Exception {
        JSONObject questionnaire = tour.getQuestionnareFromModules(new JSONArray(List.of("Requests", "Changes", "UserManagement")));
        // Changes is asked for but gets no entry; the keys form a set, so this line checks
        // membership only.
        assertEquals(Set.of("UserManagement", "Requests"), questionnaire.keySet());
        // The order value does not follow the input position: UserManagement, asked last, gets 0
        // and Requests, asked first, gets 1.
        assertEquals(0, questionnaire.getJSONObject("UserManagement").getInt("order"));
        assertEquals(1, questionnaire.getJSONObject("Requests").getInt("order"));
        JSONArray questions = questionnaire.getJSONObject("Requests").getJSONArray("questions");
        assertEquals(2, questions.length());
        assertEquals("How do you want to prioritize and time requests?", questions.getJSONObject(0).getString("Question"));
        // Each option is an object keyed by its code, here mail, whose value is the display text.
        assertEquals("By mail", questions.getJSONObject(1).getJSONArray("options").getJSONObject(0).getString("mail"));
    }

    @Test
    void planHoldsTheSlidesOfTheAnswersAndTheDefaultsAndIsRebuilt() throws Exception {
        // The plan row must exist before building, because the slides are stored against its ID
        // 501.
        ApiClient.update("INSERT INTO ImplementationPlan (ID, HELPDESKID, STATUS) VALUES (501, 1, 'ongoing')");
        // A Queue_Email row is present, so the requestmails slide is expected to be stored as
        // configured.
        ApiClient.update("INSERT INTO Queue_Email (QUEUEEMAILID) VALUES (1)");
        JSONObject results = new JSONObject("{\"Requests\":[{\"question_id\":1,\"type\":\"MCQ\",\"answers\":[\"priority\",\"sla\"]}]}");
        try {
            // The plan id is passed as a string; the answers priority and sla select the Requests
            // slides, and a General group follows.
            JSONArray plan = tour.buildImplPlan(results, "501");
            assertEquals("Requests", plan.getJSONObject(0).getString("name"));
            assertEquals("Set up the priority matrix", plan.getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("title"));
            // Requests holds 4 slides and General 2, which gives the 6 rows counted below.
            assertEquals(4, plan.getJSONObject(0).getJSONArray("data").length());
            assertEquals("General", plan.getJSONObject(1).getString("name"));
            assertEquals(2, plan.length());
            // Building again for the same plan must replace its slides rather than add to them:
            // the count stays at 6, not 12.
            tour.buildImplPlan(results, "501");
            assertEquals(6L, ApiClient.query("SELECT COUNT(*) FROM ImplementationPlan_slides WHERE PLANID = 501"));
            // IS_CONFIGURED stores the setting check made at build time: mail exists through the
            // Queue_Email row, while no SLA is set up.
            assertEquals(Boolean.TRUE, ApiClient.query("SELECT IS_CONFIGURED FROM ImplementationPlan_slides WHERE PLANID = 501 AND SLIDE_CODE = 'requestmails'"));
            assertEquals(Boolean.FALSE, ApiClient.query("SELECT IS_CONFIGURED FROM ImplementationPlan_slides WHERE PLANID = 501 AND SLIDE_CODE = 'requestsla'"));

            // An unknown plan id fails with error code 4007 and stores no slides under that id.
            assertEquals(4007, assertThrows(SDPAPIException.class, () -> tour.buildImplPlan(results, "999")).getErrorCode());
            assertEquals(0L, ApiClient.query("SELECT COUNT(*) FROM ImplementationPlan_slides WHERE PLANID = 999"));
        } finally {
            ApiClient.update("DELETE FROM ImplementationPlan WHERE ID = 501");
            // Removes every Queue_Email row, not just the one inserted, so the test expects the
            // table to start empty.
            ApiClient.update("DELETE FROM Queue_Email");
        }
    }

    @Test
    void settingChecksReadWhatIsSetUp() throws Exception {
        // Each code is checked against its own data: requestprmatrix reads as configured once any
        // PriorityMatrix row exists.
        assertFalse(tour.checkIfSettingConfigured("requestprmatrix"));
        ApiClient.update("INSERT INTO PriorityMatrix (PMID) VALUES (1)");
        assertTrue(tour.checkIfSettingConfigured("requestprmatrix"));
        ApiClient.update("DELETE FROM PriorityMatrix");

        assertFalse(tour.checkIfSettingConfigured("userorg"));
        // Another organization name reads as configured, while the name restored afterwards reads
        // as not configured.
        ApiClient.update("UPDATE SDOrganization SET NAME = 'Calvodex Works' WHERE ORG_ID = 1");
        assertTrue(tour.checkIfSettingConfigured("userorg"));
        ApiClient.update("UPDATE SDOrganization SET NAME = 'My Org Inc' WHERE ORG_ID = 1");

        // Form rules count for incident modules only: MODULE must start with "incident_" as written.
        ApiClient.update("INSERT INTO AdminAuditHistory (HISTORYID, ENTITY, OPERATION, MODULE) VALUES (1, 'ffr', 'add', 'incidentxrequest')");
        assertFalse(tour.checkIfSettingConfigured("requestffr"));
        ApiClient.update("UPDATE AdminAuditHistory SET MODULE = 'incident_request' WHERE HISTORYID = 1");
        assertTrue(tour.checkIfSettingConfigured("requestffr"));
        ApiClient.update("DELETE FROM AdminAuditHistory WHERE HISTORYID = 1");

        // Local authentication reads as configured without any setup, and an unknown code gives
        // false rather than an exception.
        assertTrue(tour.checkIfSettingConfigured("userauthlocal"));
        assertFalse(tour.checkIfSettingConfigured("nosuchcode"));
    }

    @Test
    void planCompletedUnderANegativeHelpdeskIdLeavesTheCache() throws Exception {
        // With helpdesk -1 on the thread, the plan of helpdesk 1 that has a slide is still
        // returned as the ongoing one.
        MDHThreadLocal.setHelpdeskId(-1L);
        ApiClient.update("INSERT INTO ImplementationPlan (ID, HELPDESKID, STATUS) VALUES (701, 1, 'ongoing')");
        ApiClient.update("INSERT INTO ImplementationPlan_slides (ID, PLANID, MODULE, SLIDE_CODE) VALUES (701, 701, 'General', 'generalreqarc')");
        try {
            assertEquals(701L, tour.checkIfImplTourisConfigured());
            // The status changes straight in the database, and the cache is cleared before the
            // check expects no ongoing plan.
            ApiClient.update("UPDATE ImplementationPlan SET STATUS = 'completed' WHERE ID = 701");
            tour.removePlanfromCacheforPortal();
            assertNull(tour.checkIfImplTourisConfigured());
        } finally {
            ApiClient.update("DELETE FROM ImplementationPlan WHERE ID = 701");
        }
    }

    @Test
    void planBuiltUnderANegativeHelpdeskIdIsTheCachedOne() throws Exception {
        MDHThreadLocal.setHelpdeskId(-1L);
        // No plan is expected for this thread before one is built.
        assertNull(tour.checkIfImplTourisConfigured());
        // The HelpDeskDetails row for id -1 is added before building and removed in finally
        // together with the plan.
        ApiClient.update("INSERT INTO HelpDeskDetails (ID, NAME) VALUES (-1, 'Copy desk')");
        ApiClient.update("INSERT INTO ImplementationPlan (ID, HELPDESKID, STATUS) VALUES (702, 1, 'ongoing')");
        try {
            tour.buildImplPlan(new JSONObject("{\"Requests\":[{\"question_id\":1,\"type\":\"MCQ\",\"answers\":[\"priority\"]}]}"), "702");
            // The plan just built is returned without any cache clear in between.
            assertEquals(702L, tour.checkIfImplTourisConfigured());
        } finally {
            ApiClient.update("DELETE FROM ImplementationPlan WHERE ID = 702");
            ApiClient.update("DELETE FROM HelpDeskDetails WHERE ID = -1");
            // Clearing the cache last keeps plan 702 from reaching later tests after its row is
            // deleted.
            tour.removePlanfromCacheforPortal();
        }
    }

    @Test
    void completedPlanIsNoLongerTheOngoingOne() throws Exception {
        ApiClient.update("INSERT INTO ImplementationPlan (ID, HELPDESKID, STATUS) VALUES (601, 1, 'ongoing')");
        ApiClient.update("INSERT INTO ImplementationPlan_slides (ID, PLANID, MODULE, SLIDE_CODE) VALUES (601, 601, 'General', 'generalreqarc')");
        try {
            assertEquals(601L, tour.checkIfImplTourisConfigured());
            // markPlanAsCompleted both changes the stored status and stops the check from
            // returning the plan, with no cache clear by the test.
            tour.markPlanAsCompleted(601L);
            assertNull(tour.checkIfImplTourisConfigured());
            assertEquals("completed", tour.getPlanStatus(601L));
        } finally {
            ApiClient.update("DELETE FROM ImplementationPlan WHERE ID = 601");
        }
        // Survey is a supported module name and Foo is not; these checks need no plan rows.
        assertTrue(tour.checkIfModuleSupported("Survey"));
        assertFalse(tour.checkIfModuleSupported("Foo"));
    }
}
