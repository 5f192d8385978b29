/*
 * Tests recording help-desk changes and syncing them to a reports server started in-process from
 * reportsserver.properties, with GreenMail catching mail on the application's SMTP port. Setup
 * runs once for the class: it starts the application, the reports server and the mail server, then
 * waits for uploads that other test classes may have queued. Before each test, request and pending
 * tables, schedules and sync settings are cleared; after it, common_params.conf and the
 * instant-sync count are put back. A test configures a workspace and runs
 * ZRScheduleDataUploaderTask or ZRCleanUpScheduleTask the way the scheduler would, then compares
 * what the server exports with the expected requests and pending records. The static settings
 * object was handed to the running server, and tests change its account.1.rows entry to set that
 * account's row limit.
 */
package com.calvodex.zrmeinteg.sync;

import static com.calvodex.servicedesk.test.ApiClient.adminKey;
import static com.calvodex.servicedesk.test.ApiClient.call;
import static com.calvodex.servicedesk.test.ApiClient.query;
import static com.calvodex.servicedesk.test.ApiClient.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.test.TestServer;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zoho.reports.server.ReportsServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Recording the help desk's changes and syncing them to the reports-server stand-in (account a@x, password secret, workspace Sales). */
class DataSyncerTest {

    /**
     * The same upload tool file that the configuration test rewrites and restores.
     */
    private static final Path COMMON_PARAMS = Path.of("../zreports/uploadtool/conf/common_params.conf");
    private static final SDResourceBundle TEXTS = new SDResourceBundle(Locale.ENGLISH);
    /**
     * One day in milliseconds, used to date requests into the past.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private static Properties settings;
    private static ReportsServer reports;
    private static GreenMail mail;
    private static Long helpdesk;
    private String commonParams;
    /**
     * Set by configure, so reportRows knows which workspace to export from.
     */
    private String workspace;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        settings = ReportsServer.load("../conf/reportsserver.properties");
        // Port 0 gives the server a free port, read later through getURL.
        settings.setProperty("port", "0");
        reports = new ReportsServer(settings).start();
        mail = new GreenMail(new ServerSetup(Integer.parseInt(PersistenceInitializer.getConfigurationValue("mail.smtp.port")), "127.0.0.1", "smtp"));
        mail.start();
        // The default helpdesk's id names the schedules and the per-helpdesk folders under
        // ../zreports.
        helpdesk = MDHSettings.getInstance().getDefaultHelpdeskId();
        awaitQueuedRunsOfOtherTests();
    }

    @AfterAll
    static void stop() throws Exception {
        // Clears the stored database id and the requests 4 to 8 that these tests create, before
        // both servers stop.
        ZRConfigurator.getInstance().updateZReportsConfigurationDetails("UserDBInfo", "DBID", null);
        update("DELETE FROM WorkOrder WHERE WORKORDERID BETWEEN 4 AND 8");
        reports.stop();
        mail.stop();
    }

    /** An upload queued by another test (upload-now runs 10 s later) must not run beside these: waits, up to a minute, until none is queued or running. */
    private static void awaitQueuedRunsOfOtherTests() throws Exception {
        // The Scheduler's executor is a private field, read by reflection on each pass because it
        // may still be null.
        Field field = Scheduler.class.getDeclaredField("executor");
        field.setAccessible(true);
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) field.get(Scheduler.getInstance());
            // Done when there is no executor, or when nothing is running and no queued task is due
            // within 30 seconds; tasks due later are ignored.
            if (executor == null || executor.getActiveCount() == 0 && executor.getQueue().stream().noneMatch(task -> ((Delayed) task).getDelay(TimeUnit.SECONDS) < 30)) {
                return;
            }
            // Polls every 200 ms; once the minute passes, setup continues without failing.
            Thread.sleep(200);
        }
    }

    @BeforeEach
    void reset() throws Exception {
        commonParams = Files.readString(COMMON_PARAMS);
        // Removes a row limit left by a test, so the account is unlimited again.
        settings.remove("account.1.rows");
        // Calls made from this thread act for the default helpdesk.
        MDHThreadLocal.setHelpdeskId(helpdesk);
        for (String table : new String[]{"WorkOrder", "WorkOrder_Fields", "PendingUploadRecords", "PendingUniquePKModuleRecords", "PendingStaticDataRecords", "PendingStaticIDRecords"}) {
            update("DELETE FROM " + table);
        }
        // Only aliases above id 1000 are removed, which covers the 1001 added by the alias test
        // and leaves lower ids in place.
        update("DELETE FROM ColumnAliases WHERE TABLENAME = 'WorkOrder_Fields' AND COLUMNALIASESID > 1000");
        // Puts back the status name that syncThenChange renames to Opened.
        update("UPDATE StatusDefinition SET STATUSNAME = 'Open' WHERE STATUSID = 1");
        for (String schedule : new String[]{"ZRScheduleDataUploader_" + helpdesk, "ZRCleanUpSchedule_" + helpdesk}) {
            // Both the row and the scheduler's timer are removed, so no run from an earlier test
            // fires during this one.
            update("DELETE FROM Schedule WHERE SCHEDULE_NAME = ?", schedule);
            Scheduler.getInstance().unschedule(schedule);
        }
        // Each entry is category, name and value: no database id, no initial sync done, no
        // retention, and a recording count of 10000.
        for (String[] setting : new String[][]{{"UserDBInfo", "DBID", null}, {"Upgrade", "InitialSync", "false"}, {"RetentionPolicy", "EveryMonth", null}, {"RecordingFW", "Count", "10000"}}) {
            ZRConfigurator.getInstance().updateZReportsConfigurationDetails(setting[0], setting[1], setting[2]);
        }
        DataSyncer.getInstance().resetStateDetails();
        // The instant-sync count is zeroed for today's day of month, so the daily upload-now limit
        // starts fresh.
        DataSyncer.getInstance().setZRInstantSyncCount(0, new GregorianCalendar().get(Calendar.DAY_OF_MONTH));
        mail.purgeEmailFromAllMailboxes();
    }

    @AfterEach
    void putBack() throws Exception {
        Files.writeString(COMMON_PARAMS, commonParams);
        DataSyncer.getInstance().setZRInstantSyncCount(0, new GregorianCalendar().get(Calendar.DAY_OF_MONTH));
        MDHThreadLocal.setHelpdeskId(null);
    }

    /** Saves the configuration of the stand-in with the workspace, as the configuration's own test does. */
    private void configure(String workspaceName) throws Exception {
        workspace = workspaceName;
        ZRConfigurationDefForm form = new ZRConfigurationDefForm();
        form.setZROP(true);
        form.setResetAtKey(true);
        form.setRootUserEmailID("a@x");
        form.setRootUserATKey("secret");
        form.setURL(reports.getURL());
        form.setAccountsURL(reports.getAccountsURL());
        form.setZrDatabaseName(workspaceName);
        form.setFromDate(0L);
        // saveConfigDetails is looked up as a declared method and made accessible, so it can be
        // called whatever its visibility.
        Method save = ZRConfigurator.class.getDeclaredMethod("saveConfigDetails", ZRConfigurationDefForm.class);
        save.setAccessible(true);
        save.invoke(ZRConfigurator.getInstance(), form);
        // Clears the cached workspace name, so the next run uses the one just saved.
        ConfigurationInterface.getInstance().resetZRDatabasename();
    }

    private static void setUploadParam(String name, String value) throws Exception {
        // (?m) lets ^ and $ match each line, so CSV_PUSH_LIMIT, 2 turns a line CSV_PUSH_LIMIT=500
        // into CSV_PUSH_LIMIT=2 and leaves other lines alone.
        Files.writeString(COMMON_PARAMS, Files.readString(COMMON_PARAMS).replaceAll("(?m)^" + name + "=.*$", name + "=" + value));
    }

    /** Runs the task as the engine runs a schedule of this helpdesk. */
    private static void run(Task task, Map<String, Object> input) throws TaskExecutionException {
        Map<String, Object> properties = new HashMap<>(input);
        // Current_Helpdesk is added to a copy of the input, so the Map.of() passed by callers is
        // never modified.
        properties.put("Current_Helpdesk", helpdesk);
        task.executeTask(new TaskContext(properties));
        // Sets the thread's helpdesk again after the task, so later calls in the test act for it;
        // this line is skipped when the task throws.
        MDHThreadLocal.setHelpdeskId(helpdesk);
    }

    private void firstSync(String workspaceName) throws Exception {
        configure(workspaceName);
        run(new ZRScheduleDataUploaderTask(), Map.of());
        // A first sync must end with the stored status Success before a test goes on.
        assertEquals("Success", dynamic("SyncStatus"));
    }

    private static void addRequest(long id, String title, long statusId, long createdTime) throws Exception {
        DataObject data = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("WorkOrder");
        row.set("WORKORDERID", id);
        row.set("TITLE", title);
        row.set("STATUSID", statusId);
        // Every request has requester 2 and only the fields given here.
        row.set("REQUESTERID", 2L);
        row.set("CREATEDTIME", createdTime);
        data.addRow(row);
        DataAccessUtil.getInstance().add(data);
    }

    /** Edits (value non-null) or deletes the row of the table whose column has the key. */
    private static void write(String table, String keyColumn, Object key, String column, Object value) throws Exception {
        DataObject data = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
        // The first row matching the key is changed; when value is null, column is ignored and the
        // row is deleted.
        Row row = data.getFirstRow(table);
        if (value == null) {
            data.deleteRow(row);
        } else {
            row.set(column, value);
            data.updateRow(row);
        }
        // Nothing is written until this update; changes made on the DataObject alone stay in
        // memory.
        DataAccessUtil.getInstance().update(data);
    }

    private static Object dynamic(String name) throws Exception {
        return query("SELECT PARAM_VALUE FROM ZRDynamicValuesInfo WHERE PARAM_NAME = ?", name);
    }

    private static Object config(String name) throws Exception {
        return query("SELECT PARAM_VALUE FROM ZohoReportsConfiguration WHERE PARAM_NAME = ?", name);
    }

    private static Object schedule(String column, String name) throws Exception {
        return query("SELECT " + column + " FROM Schedule WHERE SCHEDULE_NAME = ?", name + "_" + helpdesk);
    }

    private static String pending() throws Exception {
        // Each pending record becomes module:key:operation, ordered by key, and the result is null
        // when none are pending. For example, 1:5:2 is an edit of request 5 and 1:6:3 a delete of
        // request 6.
        return (String) query("SELECT string_agg(MODULEID || ':' || PKCOLUMNVALUE || ':' || OPERATIONID, ',' ORDER BY PKCOLUMNVALUE) FROM PendingUploadRecords");
    }

    /** The stand-in's rows of the workspace's table, as a person reads them with the account's key. */
    private List<Map<String, Object>> reportRows(String table) throws Exception {
        // Reads with the key the configuration holds, exporting JSON the way an outside user of
        // the account would.
        String form = "ZOHO_ACTION=EXPORT&ZOHO_OUTPUT_FORMAT=JSON&authtoken=" + URLEncoder.encode(ConfigurationInterface.getConfigDetails("ATKey"), StandardCharsets.UTF_8);
        // URLEncoder turns a space into a plus, which in a path is no space, so Service Reports is
        // sent as Service%20Reports.
        HttpRequest request = HttpRequest.newBuilder(URI.create(reports.getURL() + "/api/a@x/" + URLEncoder.encode(workspace, StandardCharsets.UTF_8).replace("+", "%20") + "/" + table))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
        String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        JSONArray rows = new JSONObject(body).getJSONObject("response").getJSONArray("result");
        List<Map<String, Object>> list = new ArrayList<>();
        rows.forEach(row -> list.add(((JSONObject) row).toMap()));
        // Request ID comes back as text, so it is compared as a number; otherwise 10 would sort
        // before 4.
        list.sort((a, b) -> Long.valueOf((String) a.get("Request ID")).compareTo(Long.valueOf((String) b.get("Request ID"))));
        return list;
    }

    private List<String> reportColumn(String column) throws Exception {
        List<String> values = new ArrayList<>();
        reportRows("Request").forEach(row -> values.add((String) row.get(column)));
        return values;
    }

    private static boolean workspaceExists(String name) throws Exception {
        ReportClient client = ReportClientWrapper.getInstance().getReportClient();
        // Asks the server through the client built from the saved configuration, with a null third
        // argument.
        return client.isDbExist(client.getURI("a@x"), name, null);
    }

    private static String moduleFile() throws Exception {
        // The module file the application keeps for this helpdesk, which lists the columns sent
        // for each module.
        return Files.readString(Path.of("../zreports/" + helpdesk + "/sdp/ZRMEModules.xml"));
    }

    @Test
    void uploadNowMakesTheWorkspaceAndSendsTheRequestsInPages() throws Exception {
        configure("Service Reports");
        // With at most 2 rows per file, 3 requests are split into one file of 2 rows and one of 1
        // row, each with a header line.
        setUploadParam("CSV_PUSH_LIMIT", "2");
        long now = System.currentTimeMillis();
        addRequest(4, "Printer jammed", 1, now);
        addRequest(5, "No network", 1, now);
        addRequest(6, "Mail bounces", 2, now);
        // Nothing is recorded as pending before the first sync has run.
        assertNull(pending());
        int errors = ((Long) query("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE = ?", "Initial data sync is Completed")).intValue();

        // Upload-now only queues the run, so the test waits up to 90 seconds for the cleanup
        // schedule row that the sync creates when it ends.
        assertTrue(call("POST", "/servlet/ZRAJaxServlet?action=zrUploadNow", adminKey(), null).body().startsWith("Running"));
        long deadline = System.currentTimeMillis() + 90000;
        while (schedule("ISENABLED", "ZRCleanUpSchedule") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals("Success", dynamic("SyncStatus"));
        assertNotNull(config("DBID"));
        assertTrue(workspaceExists("Service Reports"));
        // After the first sync, the upload repeats every hour, shown by E:1 and a time period of
        // 1.
        assertEquals("E:1", config("EveryDay"));
        assertEquals(true, schedule("ISENABLED", "ZRScheduleDataUploader"));
        assertEquals(1L, schedule("TIME_PERIOD", "ZRScheduleDataUploader"));
        assertNotNull(DataSyncer.getInstance().getNextUploadTime());
        assertEquals(true, schedule("ISENABLED", "ZRCleanUpSchedule"));
        Path temp = Path.of("../zreports/" + helpdesk + "/uploadtool/temp");
        assertEquals("Request ID,Subject,Created Time,Status,Requester", Files.readAllLines(temp.resolve("Request_0_1.csv")).get(0));
        // Header plus 2 rows gives 3 lines in the first file, and header plus 1 row gives 2 lines
        // in the second.
        assertEquals(3, Files.readAllLines(temp.resolve("Request_0_1.csv")).size());
        assertEquals(2, Files.readAllLines(temp.resolve("Request_0_2.csv")).size());
        assertEquals(List.of("4", "5", "6"), reportColumn("Request ID"));
        // Status 1 exports as Open and status 2 as Closed.
        assertEquals(List.of("Open", "Open", "Closed"), reportColumn("Status"));
        assertNotNull(dynamic("Time"));
        assertEquals("true", query("SELECT PARAM_VALUE FROM ZRDynamicValuesInfo WHERE CATEGORY = 'ZRInitialSync'"));
        // The first sync adds exactly one Completed log row and sends one mail, addressed to the
        // administrator address from the configuration.
        assertEquals(errors + 1, ((Long) query("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE = ?", "Initial data sync is Completed")).intValue());
        MimeMessage[] mails = mail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals(TEXTS.getString("sdp.admin.mereports.initialdatapopulation.success.notification.message.subject"), mails[0].getSubject());
        assertEquals(PersistenceInitializer.getConfigurationValue("mail.admin"), mails[0].getAllRecipients()[0].toString());
    }

    @Test
    void theFirstSyncFinishesWhenNoMailServerAnswers() throws Exception {
        // With the mail server stopped, sending the notification fails.
        mail.stop();
        try {
            long done = (Long) query("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE = ?", "Initial data sync is Completed");
            firstSync("Without mail");
            // The first sync still completes and logs one Completed row.
            assertEquals(done + 1, query("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE = ?", "Initial data sync is Completed"));
        } finally {
            // A new GreenMail on the same port replaces the stopped one, so later tests have a
            // mail server again.
            mail = new GreenMail(new ServerSetup(Integer.parseInt(PersistenceInitializer.getConfigurationValue("mail.smtp.port")), "127.0.0.1", "smtp"));
            mail.start();
        }
    }

    @Test
    void aWorkspaceNameTheServerHasStopsTheFirstSync() throws Exception {
        configure("Sales");
        // Sales already exists on the server, so the task throws, with the 6010
        // IntegrationException as the cause.
        TaskExecutionException e = assertThrows(TaskExecutionException.class, () -> run(new ZRScheduleDataUploaderTask(), Map.of()));
        assertEquals("sdp.admin.zreports.integration.error.6010", ((IntegrationException) e.getCause()).getErrorMessage());
        // The failed first sync stores no database id and creates no upload schedule.
        assertNull(config("DBID"));
        assertNull(schedule("ISENABLED", "ZRScheduleDataUploader"));
    }

    /** Three requests synced, then 5 edited twice, 8 added, 6 deleted and status Open renamed Opened. */
    private void syncThenChange(String workspaceName) throws Exception {
        long now = System.currentTimeMillis();
        // Request 4 has status 2 and requests 5 and 6 status 1, so only 5 shows the rename once 6
        // is deleted.
        addRequest(4, "Printer jammed", 2, now);
        addRequest(5, "No network", 1, now);
        addRequest(6, "Mail bounces", 1, now);
        firstSync(workspaceName);
        write("WorkOrder", "WORKORDERID", 5L, "TITLE", "No network on floor 2");
        write("WorkOrder", "WORKORDERID", 5L, "TITLE", "No network on floor 3");
        addRequest(8, "New laptop", 2, now);
        write("WorkOrder", "WORKORDERID", 6L, null, null);
        write("StatusDefinition", "STATUSID", 1L, "STATUSNAME", "Opened");
    }

    @Test
    void changesAfterTheFirstSyncAreRecorded() throws Exception {
        syncThenChange("Recorded");
        // Two edits of 5 leave one edit record with operation 2, the add of 8 also has operation
        // 2, and the delete of 6 has operation 3.
        assertEquals("1:5:2,1:6:3,1:8:2", pending());
        // The rename is recorded once, for module 1, as the old and new status names.
        assertEquals("1:Status:Open:Opened", query("SELECT string_agg(IMPACTMODULEID || ':' || ALIAS_NAME || ':' || PRE_VALUE || ':' || NEW_VALUE, ',') FROM PendingStaticDataRecords"));
    }

    @Test
    void theRegularSyncSendsTheChanges() throws Exception {
        syncThenChange("Regular");
        run(new ZRScheduleDataUploaderTask(), Map.of());
        assertEquals("Success", dynamic("SyncStatus"));
        // The regular sync drops 6, sends the last title of 5, adds 8 and applies the rename, then
        // leaves no pending or status-change records.
        assertEquals(List.of("4", "5", "8"), reportColumn("Request ID"));
        assertEquals(List.of("Printer jammed", "No network on floor 3", "New laptop"), reportColumn("Subject"));
        assertEquals(List.of("Closed", "Opened", "Closed"), reportColumn("Status"));
        assertNull(pending());
        assertEquals(0L, query("SELECT COUNT(*) FROM PendingStaticDataRecords"));
    }

    @Test
    void aSyncFromADateSendsOnlyTheRequestsCreatedSince() throws Exception {
        long now = System.currentTimeMillis();
        addRequest(4, "Old", 1, now - 10 * DAY);
        addRequest(5, "Recent", 1, now - DAY);
        // configure saves from date 0, so the first sync sends both the old and the recent
        // request.
        firstSync("From a date");
        assertEquals(List.of("4", "5"), reportColumn("Request ID"));
        long asked = System.currentTimeMillis();
        // The new initial sync from two days ago runs in the background, so the test waits until
        // lastInitiatePush is at or after the moment it asked.
        SyncOperations.getInstance().doInitialSync(now - 2 * DAY);
        long deadline = asked + 90000;
        while (Long.parseLong((String) dynamic("lastInitiatePush")) < asked && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals("Success", dynamic("SyncStatus"));
        // Only the request created within those two days remains on the server.
        assertEquals(List.of("5"), reportColumn("Request ID"));
    }

    @Test
    void aFirstSyncPastTheAllowedRowsFailsAndStopsTheSchedules() throws Exception {
        // With room for 2 rows, the first sync of 3 requests exceeds the account's limit.
        settings.setProperty("account.1.rows", "2");
        long now = System.currentTimeMillis();
        for (long id = 4; id <= 6; id++) {
            addRequest(id, "Request " + id, 1, now);
        }
        configure("Too small");
        long errorRows = (Long) query("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE LIKE 'Zoho Analytics DB rows have exceeded%'");
        run(new ZRScheduleDataUploaderTask(), Map.of());
        assertEquals("Failed", dynamic("SyncStatus"));
        // The stored error is the limit text from the bundle, filled in with the report server's
        // product name.
        assertEquals(TEXTS.getString("sdp.admin.zreports.dblimit.reached.notification.message", new Object[]{ZRMEHandlerConstant.report_server_product_name}), dynamic("SyncError"));
        assertEquals("false", query("SELECT PARAM_VALUE FROM ZRDynamicValuesInfo WHERE CATEGORY = 'ZRInitialSync'"));
        // The upload schedule is disabled and no cleanup schedule is made, while one mail goes out
        // and one limit row is logged.
        assertEquals(false, schedule("ISENABLED", "ZRScheduleDataUploader"));
        assertNull(schedule("ISENABLED", "ZRCleanUpSchedule"));
        assertEquals(1, mail.getReceivedMessages().length);
        assertEquals(errorRows + 1, query("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE LIKE 'Zoho Analytics DB rows have exceeded%'"));
    }

    @Test
    void theCleanUpDeletesReportRowsPastTheRetentionMonth() throws Exception {
        long now = System.currentTimeMillis();
        addRequest(4, "Two months old", 1, now - 62 * DAY);
        addRequest(5, "A week old", 1, now - 7 * DAY);
        firstSync("Retention");
        // Retention of 1 month is saved through the servlet and enables the cleanup schedule.
        assertTrue(call("POST", "/servlet/ZRAJaxServlet?action=zrSaveRetentionPolicy&month=1", adminKey(), null).statusCode() == 200);
        assertEquals("1", config("EveryMonth"));
        assertEquals(true, schedule("ISENABLED", "ZRCleanUpSchedule"));
        run(new ZRCleanUpScheduleTask(), Map.of());
        // The cleanup removes the 62-day-old request and keeps the one a week old.
        assertEquals(List.of("5"), reportColumn("Request ID"));
    }

    @Test
    void aRetentionOfNoneIsNoMonthCount() throws Exception {
        // None is set before the first sync and counts as no retention at all.
        ZRConfigurator.getInstance().updateZReportsConfigurationDetails("RetentionPolicy", "EveryMonth", "None");
        addRequest(4, "Old", 1, System.currentTimeMillis() - 400 * DAY);
        firstSync("No retention");
        assertEquals(List.of("4"), reportColumn("Request ID"));
        run(new ZRCleanUpScheduleTask(), Map.of());
        // The cleanup keeps even a request 400 days old.
        assertEquals(List.of("4"), reportColumn("Request ID"));
    }

    /** Requests 4 to 6 synced, then deletes of 6 and 4 recorded at the times given and a sync with a Count of 1. */
    private void syncThenDeleteTwo(String workspaceName, long timeOf6, long timeOf4) throws Exception {
        for (long id = 4; id <= 6; id++) {
            addRequest(id, "Request " + id, 1, System.currentTimeMillis());
        }
        firstSync(workspaceName);
        // With a count of 1, each run sends only one pending record.
        ZRConfigurator.getInstance().updateZReportsConfigurationDetails("RecordingFW", "Count", "1");
        // Two delete records for module 1 are inserted directly with the given operation times, as
        // the recorder would write them.
        update("INSERT INTO PendingUploadRecords (RECORDID, MODULEID, PKCOLUMNVALUE, OPERATIONID, OPERATIONTIME) VALUES (901, 1, 6, 3, ?), (902, 1, 4, 3, ?)", timeOf6, timeOf4);
        run(new ZRScheduleDataUploaderTask(), Map.of());
    }

    @Test
    void deletesBeyondTheCountStayForTheNextRun() throws Exception {
        // The delete of 4, at 1000, is older than that of 6, at 2000, so 4 goes first and 6 waits
        // for the next run.
        syncThenDeleteTwo("Deletes", 2000, 1000);
        assertEquals(List.of("5", "6"), reportColumn("Request ID"));
        assertEquals("1:6:3", pending());
        run(new ZRScheduleDataUploaderTask(), Map.of());
        assertEquals(List.of("5"), reportColumn("Request ID"));
        assertNull(pending());
    }

    @Test
    void deletesOfOneMomentBeyondTheCountStayForTheNextRun() throws Exception {
        syncThenDeleteTwo("Deletes at once", 1000, 1000);
        // When both deletes carry the same time, one of them is sent and the other stays pending;
        // the next run sends the rest.
        assertEquals(2, reportColumn("Request ID").size());
        assertNotNull(pending());
        run(new ZRScheduleDataUploaderTask(), Map.of());
        assertEquals(List.of("5"), reportColumn("Request ID"));
        assertNull(pending());
    }

    @Test
    void aRequestTheDatabaseCannotReadStopsTheUpload() throws Exception {
        // Half of Long.MAX_VALUE is a creation time the database cannot read, so the upload throws
        // before any sync status is stored.
        addRequest(4, "Created in no year", 1, Long.MAX_VALUE / 2);
        configure("Unreadable");
        try {
            assertThrows(TaskExecutionException.class, () -> run(new ZRScheduleDataUploaderTask(), Map.of()));
            assertNull(dynamic("SyncStatus"));
        } finally {
            // The tool's running status is set to Failed whatever the outcome, so the status this
            // run left does not carry into later tests.
            DataSyncer.getInstance().setZRToolRunningStatus("Failed");
        }
    }

    @Test
    void aFirstTableUploadOnItsOwnReportsAServerError() throws Exception {
        // A limit of 1 row for 2 requests makes the first run fail.
        settings.setProperty("account.1.rows", "1");
        addRequest(4, "Printer jammed", 1, System.currentTimeMillis());
        addRequest(5, "No network", 1, System.currentTimeMillis());
        configure("On its own");
        run(new ZRScheduleDataUploaderTask(), Map.of());
        DataSyncer.getInstance().resetStateDetails();
        // The state is then reset, and only the upload step runs, with the Request columns
        // registered by hand and cleared afterwards.
        DataSyncer.getInstance().addModuleColumns("Request", List.of("Request ID", "Subject", "Created Time", "Status", "Requester"));
        new ZRMEUploadData().uploadDataToAdvancedAnalytics();
        DataSyncer.getInstance().clearModuleColumns();
        // That lone upload also ends with the status Failed.
        assertEquals("Failed", dynamic("SyncStatus"));
    }

    @Test
    void anAdditionalFieldAliasBecomesAReportsColumn() throws Exception {
        addRequest(4, "Printer jammed", 1, System.currentTimeMillis());
        // Request 4 gets a value in an additional field before the first sync.
        update("INSERT INTO WorkOrder_Fields (WORKORDERID, UDF_CHAR1) VALUES (4, 'CC-7')");
        firstSync("Fields");
        DataObject data = DataAccessUtil.getInstance().constructDataObject();
        Row alias = new Row("ColumnAliases");
        alias.set("COLUMNALIASESID", 1001L);
        alias.set("TABLENAME", "WorkOrder_Fields");
        alias.set("COLUMNNAME", "UDF_CHAR1");
        alias.set("ALIASNAME", "Cost Center");
        data.addRow(alias);
        DataAccessUtil.getInstance().add(data);
        // Adding the alias row alone, with no sync, writes the column into the module file.
        assertTrue(moduleFile().contains("<Column alias=\"Cost Center\" name=\"UDF_CHAR1\"/>"), moduleFile());

        // Editing request 4 makes it pending, so the next run sends the row with the new column.
        write("WorkOrder", "WORKORDERID", 4L, "TITLE", "Printer jammed again");
        run(new ZRScheduleDataUploaderTask(), Map.of());
        assertEquals(List.of("CC-7"), reportColumn("Cost Center"));

        // Renaming the alias rewrites its entry in the module file, and deleting the alias removes
        // the column from it.
        write("ColumnAliases", "COLUMNALIASESID", 1001L, "ALIASNAME", "Cost Centre");
        assertTrue(moduleFile().contains("<Column alias=\"Cost Centre\" name=\"UDF_CHAR1\"/>") && !moduleFile().contains("Cost Center"), moduleFile());
        write("ColumnAliases", "COLUMNALIASESID", 1001L, null, null);
        assertFalse(moduleFile().contains("UDF_CHAR1"), moduleFile());
    }

    @Test
    void aCustomConfigurationEntityIsWrittenToTheThreeFiles() throws Exception {
        configure("Entities");
        // The templates are copied first, so the three per-helpdesk files exist before the entity
        // is added to each of them.
        ZRConfigurator.getInstance().copyTemplateZreports();
        ZRUDFHandler.getInstance().updateCustomConfigurationEntriesInXml("VENDORNAME", "cm_vendor", "Vendors", false);
        String dir = "../zreports/" + helpdesk + "/";
        assertTrue(Files.readString(Path.of(dir + "recorder/conf/APIBasedModulesRecordTable.xml")).contains("<configTable entityName=\"cm_vendor\" name=\"Vendors\"/>"));
        assertTrue(Files.readString(Path.of(dir + "sdp/DynamicModuleList.xml")).contains("<entity column_name=\"VENDORNAME\" name=\"cm_vendor\" table_name=\"Vendors\"/>"));
        assertTrue(Files.readString(Path.of(dir + "recorder/conf/ConfigRecordTables.xml")).contains("<table name=\"Vendors\"/>"));
    }
}
