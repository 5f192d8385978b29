/*
 * Drives the analytics servlet's settings actions over HTTP with the administrator's key. It then
 * reads the outcome from database rows through ApiClient.query and compares response texts with
 * the English resource bundle. Several tests count ErrorLog rows before and after an action,
 * because rows left by earlier runs stay in the table. Schedules are read by the fixed names
 * ending in _1. One test also attaches a log4j appender to the Analytics logger for the duration
 * of a single request.
 */
package com.calvodex.zrmeinteg.client.servlet;

import static com.calvodex.servicedesk.test.ApiClient.adminKey;
import static com.calvodex.servicedesk.test.ApiClient.call;
import static com.calvodex.servicedesk.test.ApiClient.query;
import static com.calvodex.servicedesk.test.ApiClient.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The settings actions of the analytics servlet, posted with the administrator's key to the running server. */
class ZRAJaxServletTest {

    /**
     * The trailing question mark lets callers append the action parameters directly.
     */
    private static final String SERVLET = "/servlet/ZRAJaxServlet?";
    private static final SDResourceBundle TEXTS = new SDResourceBundle(Locale.ENGLISH);

    private static HttpResponse<String> post(String params) throws Exception {
        return call("POST", SERVLET + params, adminKey(), null);
    }

    /**
     * Returns the stored value of the named setting, or null once the row is gone, as after the
     * upload schedule is disabled.
     */
    private static Object config(String name) throws Exception {
        return query("SELECT PARAM_VALUE FROM ZohoReportsConfiguration WHERE PARAM_NAME = ?", name);
    }

    private static Object schedule(String column, String name) throws Exception {
        // The column name is concatenated into the SQL, so only the fixed column names used below
        // are passed; the schedule name is bound as a parameter.
        return query("SELECT " + column + " FROM Schedule WHERE SCHEDULE_NAME = ?", name);
    }

    private static long errorRows(String message) throws Exception {
        // Counts rows with exactly this message; callers compare two counts rather than expecting
        // zero.
        return (Long) query("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE = ?", message);
    }

    @Test
    void uploadNowQueuesSevenUploadsADayWithoutAnErrorRow() throws Exception {
        long errors = errorRows("Exception in invoking regular sync");
        // Seven upload-now calls in a row are accepted, each answer prefixed with the tool state
        // Running.
        for (int i = 1; i <= 7; i++) {
            assertEquals("Running" + TEXTS.getString("sdp.admin.zreports.uploadnow.success"), post("action=zrUploadNow").body());
        }
        // The eighth call gets the limit-reached text, and no error row for the regular sync is
        // added by any of the eight calls.
        assertEquals("Running" + TEXTS.getString("sdp.admin.zreports.uploadnow.limit.reached"), post("action=zrUploadNow").body());
        assertEquals(errors, errorRows("Exception in invoking regular sync"));
    }

    @Test
    void uploadScheduleRepeatsAtAnHourOrIsDisabled() throws Exception {
        long before = System.currentTimeMillis();
        // Repeat with hour 6 is stored as E:6, and the uploader schedule starts now, with a second
        // of slack, and repeats every 6 hours.
        assertEquals(TEXTS.getString("sdp.admin.zreports.schedule.saved.success"), post("action=zrSaveScheduleInfo&everyDayType=Repeat&everyDayHour=6").body());
        assertEquals("E:6", config("EveryDay"));
        long start = (Long) schedule("START_TIME", "ZRScheduleDataUploader_1");
        assertTrue(start >= before - 1000 && start <= System.currentTimeMillis());
        assertEquals(6L, schedule("TIME_PERIOD", "ZRScheduleDataUploader_1"));
        assertEquals("Hours", schedule("UNIT_OF_TIME", "ZRScheduleDataUploader_1"));

        assertEquals(TEXTS.getString("sdp.admin.zreports.schedule.saved.success"), post("action=zrSaveScheduleInfo&everyDayType=At&everyDayTime=2").body());
        // At with hour 2 is stored as E:@2, and the schedule starts at 02:00:00 local time and
        // repeats every 24 hours.
        assertEquals("E:@2", config("EveryDay"));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis((Long) schedule("START_TIME", "ZRScheduleDataUploader_1"));
        assertEquals(List.of(2, 0, 0), List.of(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND)));
        assertEquals(24L, schedule("TIME_PERIOD", "ZRScheduleDataUploader_1"));
        assertEquals(true, schedule("ISENABLED", "ZRScheduleDataUploader_1"));

        // Hour None disables the upload: the EveryDay row is removed, while the schedule row stays
        // with ISENABLED false.
        assertEquals(TEXTS.getString("sdp.admin.zreports.schedule.disabled.success.messsage"), post("action=zrSaveScheduleInfo&everyDayType=Repeat&everyDayHour=None").body());
        assertNull(config("EveryDay"));
        assertEquals(false, schedule("ISENABLED", "ZRScheduleDataUploader_1"));
    }

    @Test
    void anAtTimeThatIsNoHourIsNotSavedAndLogged() throws Exception {
        long errors = errorRows("Exception in saving scheudle info");
        // 02:00 is not a whole hour, so the save fails with the not-saved text and adds exactly
        // one error row.
        assertEquals(TEXTS.getString("sdp.admin.zreports.schedule.notsaved.exception"), post("action=zrSaveScheduleInfo&everyDayType=At&everyDayTime=02:00").body());
        assertEquals(errors + 1, errorRows("Exception in saving scheudle info"));
    }

    @Test
    void retentionStartsTheCleanUpWithTheTemplatesPeriodAndNoneLeavesIt() throws Exception {
        // The lower bound is cut to whole seconds, so a start time stored without milliseconds
        // still passes.
        long before = System.currentTimeMillis() / 1000 * 1000;
        assertEquals(TEXTS.getString("sdp.admin.zreports.schedule.saved.success"), post("action=zrSaveRetentionPolicy&month=6").body());
        // Month 6 is stored as the text 6, and the cleanup schedule starts now and repeats every
        // 24 hours.
        assertEquals("6", config("EveryMonth"));
        long start = (Long) schedule("START_TIME", "ZRCleanUpSchedule_1");
        assertTrue(start >= before && start <= System.currentTimeMillis());
        assertEquals(24L, schedule("TIME_PERIOD", "ZRCleanUpSchedule_1"));

        // Month None is stored as the text None rather than removed, and the cleanup schedule
        // keeps its start time and stays enabled.
        assertEquals(TEXTS.getString("sdp.admin.zreports.schedule.saved.success"), post("action=zrSaveRetentionPolicy&month=None").body());
        assertEquals("None", config("EveryMonth"));
        assertEquals(start, schedule("START_TIME", "ZRCleanUpSchedule_1"));
        assertEquals(true, schedule("ISENABLED", "ZRCleanUpSchedule_1"));
    }

    @Test
    void aDeletedScheduleRunsNoMore() throws Exception {
        // A retention save makes sure the cleanup schedule exists before it is deleted underneath
        // the handler.
        post("action=zrSaveRetentionPolicy&month=3");
        ZRMEFrameWorkHandler handler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        assertTrue(handler.isScheduleEnabled("ZRCleanUpSchedule_1") && handler.getNextScheduleTime("ZRCleanUpSchedule_1") != null);
        update("DELETE FROM Schedule WHERE SCHEDULE_NAME = 'ZRCleanUpSchedule_1'");
        // After the row is deleted directly in the table, the handler reports the schedule as
        // disabled with no next run.
        assertTrue(!handler.isScheduleEnabled("ZRCleanUpSchedule_1") && handler.getNextScheduleTime("ZRCleanUpSchedule_1") == null);
    }

    @Test
    void technicianMenuIsSwitchedInGlobalConfig() throws Exception {
        // enableMenu answers the new setting as a JSON attachment named advAnalyticPlus.json and
        // stores true in GlobalConfig.
        HttpResponse<String> enabled = post("module=advAnalyticPlus&action=enableMenu");
        assertEquals("true", new JSONObject(enabled.body()).getString("adv_analytics_menu"));
        assertEquals("attachment; filename=advAnalyticPlus.json", enabled.headers().firstValue("Content-disposition").orElse(null));
        assertTrue(enabled.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        assertEquals("true", query("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'ADVANCEDANALYTICPLUS' AND PARAMETER = 'ADVANCED_ANALYTICS_MENU_TECH'"));

        // disableMenu answers exactly this JSON text and stores false.
        assertEquals("{\"adv_analytics_menu\":\"false\"}", post("module=advAnalyticPlus&action=disableMenu").body());
        assertEquals("false", query("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'ADVANCEDANALYTICPLUS' AND PARAMETER = 'ADVANCED_ANALYTICS_MENU_TECH'"));
    }

    @Test
    void bannersAreHiddenAndTheRequestOneIsLogged() throws Exception {
        // Every Banner row is set to true first, so both banners start shown whatever earlier
        // tests left.
        update("UPDATE ZohoReportsConfiguration SET PARAM_VALUE = 'true' WHERE CATEGORY = 'Banner'");
        long rows = errorRows("Request Common UDF Schema changes at Advanced Analytics");
        // Hiding the OAuth banner answers an empty body and leaves the request banner shown.
        assertEquals("", post("action=disableOauthAABanner").body());
        assertEquals("false", config("showOauthAABanner"));
        assertEquals("true", config("showRequestAABanner"));
        assertEquals("", post("action=disableRequestUDFAABanner").body());
        assertEquals("false", config("showRequestAABanner"));
        // Hiding the request banner adds one row of type Info; ordering by id descending makes the
        // query read the newest such row.
        assertEquals(rows + 1, errorRows("Request Common UDF Schema changes at Advanced Analytics"));
        assertEquals("Info", query("SELECT TYPE FROM ErrorLog WHERE MESSAGE = ? ORDER BY ERRORLOGID DESC", "Request Common UDF Schema changes at Advanced Analytics"));
    }

    @Test
    void withoutAUserNothingChangesAndGetIsRefused() throws Exception {
        // The known state set here is what the refused calls below must leave unchanged.
        update("UPDATE ZohoReportsConfiguration SET PARAM_VALUE = 'true' WHERE CATEGORY = 'Banner'");
        post("action=zrSaveRetentionPolicy&month=2");
        // Both a wrong key and no key at all get an empty body.
        for (String key : new String[]{"wrong", null}) {
            assertEquals("", call("POST", SERVLET + "action=disableOauthAABanner", key, null).body());
            assertEquals("", call("POST", SERVLET + "action=zrSaveRetentionPolicy&month=9", key, null).body());
        }
        assertEquals("true", config("showOauthAABanner"));
        assertEquals("2", config("EveryMonth"));
        // GET is refused with 405 even with the administrator's key.
        assertEquals(405, call("GET", SERVLET + "action=zrUploadNow", adminKey(), null).statusCode());
    }

    @Test
    void theJobsLogToAnalyticsWithTheHelpdeskMarker() throws Exception {
        List<LogEvent> events = new ArrayList<>();
        // Events are copied with toImmutable, because log4j may reuse a mutable event object after
        // append returns.
        AbstractAppender appender = new AbstractAppender("test", null, null, true, Property.EMPTY_ARRAY) {
            public void append(LogEvent event) {
                events.add(event.toImmutable());
            }
        };
        appender.start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // The appender is attached only to the Analytics logger configuration and is removed in
        // finally, so later tests do not keep collecting.
        context.getConfiguration().getLoggerConfig("Analytics").addAppender(appender, null, null);
        try {
            post("action=zrSaveScheduleInfo&everyDayType=Repeat&everyDayHour=4");
        } finally {
            context.getConfiguration().getLoggerConfig("Analytics").removeAppender("test");
        }
        // The first event logged while the schedule is saved carries this message and a marker
        // named 1.
        assertEquals("Storing ZR schedule info in Zoho reports configuraiton Table", events.get(0).getMessage().getFormattedMessage());
        assertEquals("1", events.get(0).getMarker().getName());
    }
}
