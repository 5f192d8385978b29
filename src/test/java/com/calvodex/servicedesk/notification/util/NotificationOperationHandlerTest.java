/*
 * Checks that writes to requests and notes produce notification rows, and that those notifications
 * reach a user's open WebSocket. Test rows are written through DataAccessUtil by the helpers, and
 * the resulting DynamicNotifications rows are counted per user with an SQL join. One test loads a
 * small handler XML into a NotificationOperationHandler by reflection and inspects the handlers it
 * builds. Others connect to NotificationServlet on the test server and read the JSON messages the
 * server pushes. The thread-local user id that note sets is shared state, so it is cleared after
 * each test.
 */
package com.calvodex.servicedesk.notification.util;

import static com.calvodex.servicedesk.test.ApiClient.query;
import static com.calvodex.servicedesk.test.ApiClient.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.persistence.ChangeColumnHandler;
import com.calvodex.servicedesk.test.TestServer;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class NotificationOperationHandlerTest {

    @AfterEach
    void clearUser() {
        // note leaves its user id in the thread local, so without this reset the next test on the
        // same thread would write as that user.
        MDHThreadLocal.setUserId(null);
    }

    /**
     * Wraps one row in a fresh data object and inserts it through DataAccessUtil, which is the
     * write path whose side effects the assertions count.
     */
    private static void add(Row row) throws Exception {
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
    }

    /**
     * The fixed title reappears in the desktop message test as "#30 Printer down".
     */
    private static void workOrder(long id, long requesterId) throws Exception {
        Row row = new Row("WorkOrder");
        row.set("WORKORDERID", id);
        row.set("REQUESTERID", requesterId);
        row.set("TITLE", "Printer down");
        add(row);
    }

    /** A note on the request, added by the user. */
    private static void note(long userId, long workOrderId, boolean isPublic) throws Exception {
        // The row has no user column, yet publicNoteNotifiesTheRequester expects OWNERID 2 after
        // note(2, ...), so the note's author is whoever is in this thread local when the insert
        // runs.
        MDHThreadLocal.setUserId(userId);
        Row row = new Row("WorkOrderNotes");
        row.set("WORKORDERID", workOrderId);
        row.set("ISPUBLIC", isPublic);
        add(row);
    }

    /**
     * Counts the notifications of one type on one module that were delivered to one user, by
     * joining each DynamicNotifications row to its UserNotifications rows; query returns the
     * single value as an object, here a Long.
     */
    private static long notifications(String type, long moduleId, long userId) throws Exception {
        return (Long) query("SELECT COUNT(*) FROM DynamicNotifications d JOIN UserNotifications u USING (DYNAMICNOTIFICATIONID)"
                + " WHERE d.NOTIFY_TYPE = ? AND d.MODULEID = ? AND u.USERID = ?", type, moduleId, userId);
    }

    @Test
    void publicNoteNotifiesTheRequester() throws Exception {
        // Request 10 has requester 3, and user 2 writes the notes, so only user 3 should receive
        // notes-add notifications.
        workOrder(10, 3);
        note(2, 10, true);
        assertEquals(1, notifications("notes-add", 10, 3));
        // The notification's owner is the note's author, user 2, not the requester it goes to.
        assertEquals(2L, query("SELECT OWNERID FROM DynamicNotifications WHERE MODULEID = 10 AND MODULE = 'Request'"));
        // A private note adds nothing, so the count stays at 1.
        note(2, 10, false);
        assertEquals(1, notifications("notes-add", 10, 3));
        // With the TECHNICIAN_SPACE flag off, even a public note adds nothing; the finally block
        // turns the flag back on even if note throws, so later tests see it enabled.
        update("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'TECHNICIAN_SPACE' AND PARAMETER = 'ISENABLED'");
        try {
            note(2, 10, true);
        } finally {
            update("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'TECHNICIAN_SPACE' AND PARAMETER = 'ISENABLED'");
        }
        assertEquals(1, notifications("notes-add", 10, 3));
    }

    @Test
    void assignmentNotifiesTheNewTechnician() throws Exception {
        workOrder(20, 3);
        // Assigning technician 2 gives that technician one req-assign notification.
        setColumn(20, "TECHNICIANID", 2L);
        assertEquals(1, notifications("req-assign", 20, 2));

        // Changing an unrelated column afterwards must not add another req-assign.
        setColumn(20, "TITLE", "Printer still down");
        assertEquals(1, notifications("req-assign", 20, 2));
    }

    /** Reads the request, sets the column and writes it back. */
    private static void setColumn(long workOrderId, String column, Object value) throws Exception {
        // Reads the stored row, changes one column and updates it through DataAccessUtil, so the
        // write is an update of an existing row rather than an insert.
        Criteria id = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        DataObject read = DataAccessUtil.getInstance().get("WorkOrder", id);
        Row row = read.getRow("WorkOrder");
        row.set(column, value);
        read.updateRow(row);
        DataAccessUtil.getInstance().update(read);
    }

    @Test
    void theSameTechnicianSetAgainIsNoNewAssignment() throws Exception {
        // ON CONFLICT DO NOTHING lets the test run again against a database where user 300 already
        // exists.
        update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (300, 'technician300') ON CONFLICT DO NOTHING");
        workOrder(40, 3);
        setColumn(40, "TECHNICIANID", 300L);
        // Writing the same technician again leaves the count at 1: setting a column to its current
        // value is not treated as a new assignment.
        setColumn(40, "TECHNICIANID", 300L);
        assertEquals(1, notifications("req-assign", 40, 300));
    }

    @Test
    void eachNestedAddTableIsRegisteredOnce() throws Exception {
        // One ChangeColumn on WorkOrder.TECHNICIANID holds one DynamicNotifications AddTable, and
        // that table nests two UserNotifications AddTables; each of the three must be registered
        // once, so the expected handler count is 3.
        String xml = "<NotificationHandler><Table name='WorkOrder'><ChangeColumn name='TECHNICIANID'><AddTable name='DynamicNotifications'>"
                + "<AddRow><AddColumn name='NOTIFY_TYPE' value='req-assign'/></AddRow>"
                + "<AddTable name='UserNotifications'><AddRow><AddColumn name='USERID' refTable='WorkOrder' refColumn='TECHNICIANID'/></AddRow></AddTable>"
                + "<AddTable name='UserNotifications'><AddRow><AddColumn name='USERID' refTable='WorkOrder' refColumn='REQUESTERID'/></AddRow></AddTable>"
                + "</AddTable></ChangeColumn></Table></NotificationHandler>";
        NotificationOperationHandler handler = new NotificationOperationHandler();
        // loadXML works from rootElement, so the parsed test document is injected there instead of
        // the handler's usual source.
        Field root = NotificationOperationHandler.class.getDeclaredField("rootElement");
        root.setAccessible(true);
        root.set(handler, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
        Method load = NotificationOperationHandler.class.getDeclaredMethod("loadXML");
        load.setAccessible(true);
        load.invoke(handler);
        Field tables = NotificationOperationHandler.class.getDeclaredField("tableMap");
        tables.setAccessible(true);
        // tableMap maps a table name to its list of handlers; the single ChangeColumn under
        // WorkOrder is the first entry.
        ChangeColumnHandler technician = (ChangeColumnHandler) ((Map<String, List<?>>) tables.get(handler)).get("WorkOrder").get(0);
        assertEquals(3, technician.getTableHandlers().size());
    }

    private static WebSocket connect(String key, BlockingQueue<JSONObject> messages) throws Exception {
        // The key travels in the authtoken header of the handshake; refusesASocketWithABadKey
        // relies on a wrong key failing here.
        return connect(HttpClient.newHttpClient().newWebSocketBuilder().header("authtoken", key), messages);
    }

    private static WebSocket connect(WebSocket.Builder builder, BlockingQueue<JSONObject> messages) throws Exception {
        // The test server hands back an http base URL, which becomes ws for the socket.
        String url = TestServer.start().replace("http://", "ws://") + "/servlet/NotificationServlet";
        return builder.buildAsync(URI.create(url), new WebSocket.Listener() {
            // Each text frame is parsed as one JSON object into the queue; request(1) asks for the
            // next frame, and without it no further messages would be delivered.
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                messages.add(new JSONObject(data.toString()));
                webSocket.request(1);
                return null;
            }
        }).get(30, TimeUnit.SECONDS);
    }

    /** The user's unseen count, once the server has opened the user's socket. */
    private static int awaitCount(long userId) throws Exception {
        // Polls every 10 ms for up to 30 seconds until the server's USER_NOTIFICATION_COUNT cache
        // holds an entry for the user.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); System.nanoTime() < end; Thread.sleep(10)) {
            Map<Long, JSONObject> counts = (Map<Long, JSONObject>) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
            if (counts != null && counts.containsKey(userId)) {
                return counts.get(userId).getInt("notifCount");
            }
        }
        throw new AssertionError("The socket of user " + userId + " did not open");
    }

    private static JSONObject next(BlockingQueue<JSONObject> messages, String type) throws Exception {
        JSONObject message = messages.poll(30, TimeUnit.SECONDS);
        // The whole message is the failure text, so an unexpected type shows what arrived instead;
        // the payload is itself a JSON string and is parsed again.
        assertEquals(type, message.getString("type"), String.valueOf(message));
        return new JSONObject(message.getString("payload"));
    }

    @Test
    void connectedRequesterGetsTheCountAndTheDesktopMessage() throws Exception {
        update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (4, 'requester4') ON CONFLICT DO NOTHING");
        update("INSERT INTO TechnicianKey (TECHNICIANKEY, USERID) VALUES ('NOTIFICATION-KEY-4', 4) ON CONFLICT DO NOTHING");
        workOrder(30, 4);
        // The due time is set with raw SQL so the desktop message has a known dueby to compare.
        update("UPDATE WorkOrder SET DUEBYTIME = 1800000000000 WHERE WORKORDERID = 30");
        BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
        WebSocket socket = connect("NOTIFICATION-KEY-4", messages);
        int count = awaitCount(4);
        // Right after the socket opens, the pushed unseen count equals the notes-add notifications
        // already stored for user 4 on request 30.
        assertEquals(notifications("notes-add", 30, 4), count);

        // A note by user 2 yields a count message followed by a desktop message, in that order.
        note(2, 30, true);
        JSONObject countMessage = next(messages, "notifCount");
        assertEquals(count + 1, countMessage.getInt("COUNT"));
        assertEquals("false", countMessage.getString("is_dont_disturb_enabled"));
        JSONObject desktop = next(messages, "desktop_notif");
        Long id = (Long) query("SELECT MAX(DYNAMICNOTIFICATIONID) FROM DynamicNotifications WHERE MODULEID = 30");
        // The display text ends with the new notification's id between "##" markers, taken here as
        // the highest id on module 30.
        assertEquals("administrator added a note to request #30##" + id + "##", desktop.getString("display_message"));
        assertEquals(30, desktop.getLong("module_id"));
        assertEquals("#30 Printer down", desktop.getString("sub"));
        assertEquals("requester4", desktop.getString("req"));
        // The expected text comes from the same formatter the server uses, so the check does not
        // depend on the machine's time zone.
        assertEquals(ServiceDeskUtil.getTimeAsString(null, 1800000000000L, "-"), desktop.getString("dueby"));
        assertEquals("Note added", desktop.getString("title"));
        JSONObject helpdesk = desktop.getJSONObject("helpdesk");
        assertEquals("IT Helpdesk", helpdesk.getString("name"));
        assertEquals(1, helpdesk.getLong("id"));

        // The requester's own note pushes no count message, since the next one already reads count
        // + 2.
        note(4, 30, true);
        update("INSERT INTO UserDontDisturb (USERID, ISENABLED) VALUES (4, true)");
        // While do-not-disturb is on, the count message still comes, flagged "true", but no
        // desktop message follows; the next desktop_notif belongs to the last note.
        note(2, 30, true);
        update("DELETE FROM UserDontDisturb WHERE USERID = 4");
        note(2, 30, true);
        assertEquals(4, notifications("notes-add", 30, 4));
        countMessage = next(messages, "notifCount");
        assertEquals(count + 2, countMessage.getInt("COUNT"));
        assertEquals("true", countMessage.getString("is_dont_disturb_enabled"));
        assertEquals(count + 3, next(messages, "notifCount").getInt("COUNT"));
        next(messages, "desktop_notif");
        // Closes the socket so the server releases it before the next test.
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(30, TimeUnit.SECONDS);
    }

    @Test
    void refusesASocketWithABadKey() {
        // The handshake with an unknown key ends in a 401 response, which HttpClient wraps in a
        // WebSocketHandshakeException inside the ExecutionException.
        ExecutionException refused = assertThrows(ExecutionException.class, () -> connect("NO-SUCH-KEY", new LinkedBlockingQueue<>()));
        assertTrue(refused.getCause() instanceof WebSocketHandshakeException);
        assertEquals(401, ((WebSocketHandshakeException) refused.getCause()).getResponse().statusCode());
    }

    @Test
    void opensTheSocketOfASignedInSession() throws Exception {
        // Two-factor sign-in is turned off so a single form POST completes the login.
        update("UPDATE LoginConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'TFA' AND PARAMETER = 'TFA_ENABLED'");
        // The CookieManager keeps the session cookie from sign-in, and because the socket builder
        // comes from the same client, that cookie goes with the handshake.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        HttpRequest signIn = HttpRequest.newBuilder(URI.create(TestServer.start() + "/j_security_check")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=administrator&j_password=administrator")).build();
        assertEquals(200, browser.send(signIn, HttpResponse.BodyHandlers.discarding()).statusCode());
        connect(browser.newWebSocketBuilder(), new LinkedBlockingQueue<>()).sendClose(WebSocket.NORMAL_CLOSURE, "").get(30, TimeUnit.SECONDS);
        // User 2 is the administrator, as the owner id and "administrator added a note" in the
        // other tests show; the count entry appearing proves the session opened the socket.
        awaitCount(2);
    }
}
