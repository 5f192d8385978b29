/*
 * Drives WidgetUtil against a running test server and its database to check how custom-report
 * widgets are added, edited, deleted, looked up and listed. Setup seeds users, reports and
 * dashboard views once, and each test then acts through the thread-local helpdesk and user ids.
 * Results are read back with raw SQL, including the ErrorLog audit rows. Rows persist across
 * tests, so each test mostly uses its own report id, and anything a test changes in shared config
 * or seed rows is put back in a finally block.
 */
package com.calvodex.servicedesk.reports.utils;

import static com.calvodex.servicedesk.test.ApiClient.query;
import static com.calvodex.servicedesk.test.ApiClient.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.test.FakeRequest;
import com.calvodex.servicedesk.test.TestServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WidgetUtilTest {

    /**
     * Technician's user id, also written as the owner of private report 1003 and used to switch
     * the acting user to someone without roles.
     */
    private static final long TECHNICIAN = 1003L;
    /**
     * Expected error texts are looked up by key in the US bundle rather than written out.
     */
    private static final SDResourceBundle TEXTS = new SDResourceBundle(Locale.US);

    @BeforeAll
    static void data() throws Exception {
        // The server must be up before any insert; ON CONFLICT DO NOTHING lets the seeding run
        // again on a database that already holds these rows.
        TestServer.start();
        // Public chart reports 1001-1008 of the administrator; 1003 is a private matrix report of a technician without roles.
        update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, 'technician') ON CONFLICT DO NOTHING", TECHNICIAN);
        update("INSERT INTO SDUser (USERID) VALUES (?) ON CONFLICT DO NOTHING", TECHNICIAN);
        update("INSERT INTO PortalUsers (ID, USERID) VALUES (1003, ?) ON CONFLICT DO NOTHING", TECHNICIAN);
        update("INSERT INTO PortalTechnicians (ID) VALUES (1003) ON CONFLICT DO NOTHING");
        // generate_series yields reports 1001 to 1008, named "Report n", of type 1 with chart 1,
        // public and created by user 2.
        update("INSERT INTO CustomReport (REPORTID, REPORTNAME, REPORTTYPE_ID, CHART_ID, IS_PUBLIC, CREATEDBY)"
                + " SELECT g, 'Report ' || g, 1, 1, true, 2 FROM generate_series(1001, 1008) g ON CONFLICT DO NOTHING");
        // Turns 1003 into a private type-3 report owned by the technician, which isPublicReport
        // later reports as not public.
        update("UPDATE CustomReport SET REPORTTYPE_ID = 3, CHART_ID = NULL, IS_PUBLIC = false, CREATEDBY = ? WHERE REPORTID = 1003", TECHNICIAN);
        // View 51 has VIEWOPTION 1 and view 52 has 2; only 51 shows up as a tab in
        // offersTheTabsTheUserMayAddTo.
        update("INSERT INTO DashboardViewDefinition (DVDID, VIEWNAME) VALUES (51, 'Managers'), (52, 'Wallboard') ON CONFLICT DO NOTHING");
        update("INSERT INTO ManagerialDashboardDetails (DVDID, VIEWOPTION) VALUES (51, 1), (52, 2) ON CONFLICT DO NOTHING");
    }

    @BeforeEach
    void administrator() {
        // Every test starts as user 2 of helpdesk 1, whose name reads back as "administrator".
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(2L);
    }

    @AfterEach
    void clear() {
        // Clearing the user stops a technician switch inside a test from leaking into later work
        // on the same thread.
        MDHThreadLocal.setUserId(null);
    }

    /**
     * Fills the form parameters that addReportChartAsWidget reads and returns the new widget id;
     * the description is always "about " plus the name.
     */
    private static Long add(String name, String tab, String visibility, long reportId) throws Exception {
        FakeRequest request = new FakeRequest();
        request.parameters.putAll(Map.of("widgetName", name, "dashboardTab", tab, "ispublic", visibility, "widgetDesc", "about " + name, "report_id", String.valueOf(reportId)));
        return WidgetUtil.getInstance().addReportChartAsWidget(request.build());
    }

    /**
     * Writes the MAX_ALLOWED_WIDGETS_FOR_HELPDESK value straight into GlobalConfig; the count is
     * stored as text.
     */
    private static void setMaximumWidgets(String count) throws Exception {
        UpdateQueryImpl maximum = new UpdateQueryImpl("GlobalConfig");
        maximum.setUpdateColumn("PARAMVALUE", count);
        maximum.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "MAX_ALLOWED_WIDGETS_FOR_HELPDESK", QueryConstants.EQUAL));
        DataAccessUtil.getInstance().update(maximum);
    }

    /**
     * Counts Report Widget audit rows for the action; wrapping the text in % lets LIKE match it
     * anywhere in the message.
     */
    private static long logged(String action, String text) throws Exception {
        return (Long) query("SELECT count(*) FROM ErrorLog WHERE ERRORMODULE = 'Report Widget' AND ACTION = ? AND MESSAGE LIKE ?", action, "%" + text + "%");
    }

    @Test
    void addsReportAsWidget() throws Exception {
        MDHThreadLocal.setUserId(TECHNICIAN);
        // The technician first adds a private widget on report 1001, so the public add below has
        // another user's private widget to remove.
        Long othersPrivate = add("Mine", "helpdesk", "private", 1001);
        MDHThreadLocal.setUserId(2L);

        // The name is stored trimmed, the helpdesk tab as Dashboard1, "Public" in any case as
        // true, and the creator from the thread.
        Long id = add(" " + "A".repeat(49) + " ", "helpdesk", "Public", 1001);
        assertEquals("A".repeat(49) + "/Chart", query("SELECT WIDGETNAME || '/' || TYPE FROM Widgets WHERE WIDGETID = ?", id));
        assertEquals("Dashboard1/true/2", query("SELECT DASHBOARDTAB || '/' || ISPUBLIC || '/' || CREATEDBY FROM ReportWidget WHERE WIDGETID = ?", id));
        // The audit message holds the trimmed name but the tab and visibility exactly as sent.
        assertEquals(1L, logged("Add", "WidgetName : " + "A".repeat(49) + "\nDashboardTab : helpdesk\nISPUBLIC : Public\nReportId : 1001"));
        assertNull(query("SELECT WIDGETID FROM ReportWidget WHERE WIDGETID = ?", othersPrivate)); // a public widget replaces the others' private ones
        assertEquals(1L, logged("Delete", "Private Widgets with ID [" + othersPrivate + "]"));

        // Once 1001 has a public widget, any further widget on it is refused with the bundle's
        // message.
        Exception again = assertThrows(Exception.class, () -> add("Again", "helpdesk", "private", 1001));
        assertEquals(TEXTS.getString("sdp.dashboard.customwidget.publicwidget.available.error"), again.getMessage());

        Long onView = add("On a view", "DashboardView_51", "private", 1004);
        // A DashboardView_51 tab is stored as a mapping row to view 51, with the report and module
        // 7.
        assertEquals("51/1004/7", query("SELECT DVDID || '/' || REPORTID || '/' || MODULEID FROM DashboardViewToReportMapping WHERE WIDGETID = ?", onView));

        // With a limit of 0 the next add fails; the finally block restores 10, which the tab
        // labels in offersTheTabsTheUserMayAddTo count against.
        setMaximumWidgets("0");
        try {
            Exception full = assertThrows(Exception.class, () -> add("Full", "assets", "private", 1008));
            assertEquals(TEXTS.getString("sdp.dashboard.customwidget.maximumwidget.configured.error"), full.getMessage());
        } finally {
            setMaximumWidgets("10");
        }
    }

    @Test
    void editsWidgetSettings() throws Exception {
        Long id = add("Before", "helpdesk", "public", 1005);
        FakeRequest request = new FakeRequest();
        // Only widget_id identifies the widget here; report_id is not sent, and REPORTID below
        // stays 1005.
        request.parameters.putAll(Map.of("widget_id", id.toString(), "widgetName", "After", "dashboardTab", "assets", "ispublic", "private", "widgetDesc", "edited"));
        WidgetUtil.getInstance().updateWidgetSettings(request.build());

        assertEquals("After/edited", query("SELECT WIDGETNAME || '/' || DESCRIPTION FROM Widgets WHERE WIDGETID = ?", id));
        // The assets tab is stored as assetHome, private as false, and the editor goes into
        // LASTUPDATEDBY.
        assertEquals("assetHome/false/2/1005", query("SELECT DASHBOARDTAB || '/' || ISPUBLIC || '/' || LASTUPDATEDBY || '/' || REPORTID FROM ReportWidget WHERE WIDGETID = ?", id));
        assertEquals(1L, logged("Update", "WidgetID : " + id));
        // The edit form reads the stored assetHome back as TABNAME "assets" and turns the editor
        // id into a name.
        HashMap details = WidgetUtil.getInstance().getWidgetConfigurations(id);
        assertEquals("After", details.get("WIDGETNAME"));
        assertEquals("assets", details.get("TABNAME"));
        assertEquals("administrator", details.get("LASTUPDATEDBY"));
    }

    @Test
    void deletesOnlyForTheOwnerOrAnAdministrator() throws Exception {
        Long id = add("To delete", "helpdesk", "private", 1006);
        MDHThreadLocal.setUserId(TECHNICIAN);
        // The technician neither owns the widget nor is an administrator, so the delete is
        // refused.
        Exception refused = assertThrows(Exception.class, () -> WidgetUtil.getInstance().deleteWidget(id, 1006L));
        assertEquals("User do not have permission to delete the custom report created by another user", refused.getMessage());

        MDHThreadLocal.setUserId(2L);
        WidgetUtil.getInstance().deleteWidget(id, 1006L);
        // The full join counts rows of the id in either table, so 0 means both the Widgets and
        // ReportWidget rows are gone.
        assertEquals(0L, query("SELECT count(*) FROM Widgets w FULL JOIN ReportWidget r ON r.WIDGETID = w.WIDGETID WHERE ? IN (w.WIDGETID, r.WIDGETID)", id));
        assertEquals(1L, logged("Delete", "Widget Id : " + id + " for Report Id:1006"));
    }

    @Test
    void detailsForTheEditForm() throws Exception {
        Long id = add("Details", "helpdesk", "public", 1007);
        HashMap details = WidgetUtil.getInstance().getWidgetConfigurations(id);
        // CREATEDBY comes back as the creator's name, not the id, and ISPUBLIC as a boolean.
        assertEquals(List.of(id, "Details", "about Details", 1007L, "Dashboard1", "helpdesk", true, "administrator"),
                List.of(details.get("WIDGETID"), details.get("WIDGETNAME"), details.get("DESCRIPTION"), details.get("REPORTID"),
                        details.get("DASHBOARDTAB"), details.get("TABNAME"), details.get("ISPUBLIC"), details.get("CREATEDBY")));
        assertTrue(details.containsKey("CREATEDTIME"));
        // A widget that was never edited has no LASTUPDATEDBY key at all, and a null id gives null
        // instead of an exception.
        assertFalse(details.containsKey("LASTUPDATEDBY"));
        assertNull(WidgetUtil.getInstance().getWidgetConfigurations(null));

        // Report-page lookups: buttons stay off in the unlicensed edition.
        assertFalse(WidgetUtil.getInstance().canShowAddButton(1002L));
        assertFalse(WidgetUtil.getInstance().canShowEditButton(1007L));
        // The widget is found from its report id alone.
        assertEquals(id, WidgetUtil.getInstance().getWidgetIdForEdit(1007L));
        assertTrue(WidgetUtil.getInstance().isValidCustomReportWidget(id, 1007L));
        // A real widget id fails the check when paired with a report it does not belong to.
        assertFalse(WidgetUtil.getInstance().isValidCustomReportWidget(id, 999L));
        assertFalse(WidgetUtil.getInstance().isPublicReport(1003L));
        assertTrue(WidgetUtil.getInstance().isPublicReport(1007L));
    }

    @Test
    void listsTheWidgetsOfTheHelpdeskTab() throws Exception {
        Long id = add("Listed", "helpdesk", "public", 1002);
        Map<String, String> widget = null;
        // The loop keeps the last list entry whose widgetId matches; all values in these maps are
        // strings.
        for (Object each : WidgetUtil.getInstance().getWidgetsForHelpdesk()) {
            widget = id.toString().equals(((Map) each).get("widgetId")) ? (Map<String, String>) each : widget;
        }
        assertEquals(List.of("false", "CustomReport", "Listed", "about Listed", "Listed_" + id, "/GenerateReportWidget.do?widget_id=" + id + "&report_id=1002",
                "false", "Chart", "1002", "public", id + "_1002"), List.of(widget.get("isIFrame"), widget.get("module"), widget.get("widgetTitle"),
                widget.get("widgetDescription"), widget.get("iFrameName"), widget.get("url"), widget.get("showDelete"), widget.get("reportType"),
                widget.get("reportId"), widget.get("widgetType"), widget.get("customwidgetid")));
        JSONObject entry = null;
        // Passing true yields JSONObjects with lowercase keys instead of maps.
        for (Object json : WidgetUtil.getInstance().getWidgetsForHelpdesk(true)) {
            entry = id.toString().equals(((JSONObject) json).getString("widgetid")) ? (JSONObject) json : entry;
        }
        assertEquals("true/Listed/1002/false/public/Chart", String.join("/", entry.getString("isgraph"), entry.getString("widget_displayname"),
                entry.getString("reportid"), entry.getString("showdelete"), entry.getString("widgettype"), entry.getString("reporttype")));

        // Once the report is private and owned by the technician, the administrator's list no
        // longer holds its widget; the finally block restores the seed values for the other tests.
        update("UPDATE CustomReport SET IS_PUBLIC = false, CREATEDBY = ? WHERE REPORTID = 1002", TECHNICIAN);
        try {
            assertFalse(WidgetUtil.getInstance().getWidgetsForHelpdesk().stream().anyMatch(each -> id.toString().equals(((Map) each).get("widgetId"))));
        } finally {
            update("UPDATE CustomReport SET IS_PUBLIC = true, CREATEDBY = 2 WHERE REPORTID = 1002");
        }
    }

    @Test
    void offersTheTabsTheUserMayAddTo() throws Exception {
        // A HashMap comparison ignores order, so the key order is checked separately below.
        Map<String, String> expected = new HashMap<>(Map.of("helpdesk", "Helpdesk [10 of 10 available]",
                "problemandchange", "Problems and Changes [10 of 10 available]", "assets", "Assets [10 of 10 available]",
                "DashboardView_51", "Managers [10 of 10 available]"));
        assertEquals(expected, WidgetUtil.getInstance().getTabsForDashBoard());
        assertEquals(List.of("helpdesk", "problemandchange", "assets", "DashboardView_51"), new ArrayList<>(WidgetUtil.getInstance().getTabsForDashBoard().keySet()));

        MDHThreadLocal.setUserId(TECHNICIAN); // no View roles: only the managerial view, no untitled problem/change tab
        assertEquals(List.of("DashboardView_51"), new ArrayList<>(WidgetUtil.getInstance().getTabsForDashBoard().keySet()));
    }

    @Test
    void listsCustomWidgetsOfAManagerialView() throws Exception {
        // A private widget on view 51 is reported with its tab id as DashboardView_51.
        Long id = add("Managerial", "DashboardView_51", "private", 1008);
        Map<String, Object> expected = Map.of("name", "Managerial", "widgetid", id, "reportid", 1008L, "dashboard_tab_id", "DashboardView_51");
        List<Map> details = WidgetUtil.getInstance().getAllCustomWidgetDetailsForUser(51L);
        assertTrue(details.contains(expected));
        // Every returned widget has one of these four tab ids.
        assertTrue(details.stream().allMatch(d -> d.get("dashboard_tab_id").equals("DashboardView_51") || d.get("dashboard_tab_id").equals("Dashboard1")
                || d.get("dashboard_tab_id").equals("assetHome") || d.get("dashboard_tab_id").equals("BirdsView")));

        MDHThreadLocal.setUserId(TECHNICIAN);
        // The technician gets no widgets for view 51.
        assertTrue(WidgetUtil.getInstance().getAllCustomWidgetDetailsForUser(51L).isEmpty());
    }
}
