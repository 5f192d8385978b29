/*
 * Upgrades a GET to a WebSocket. doGet resolves the user from the session's single-sign-on id, or
 * else through API authentication, puts the id into the endpoint config and asks Tomcat's
 * container to upgrade. UserSocket.onOpen files the session in SOCKETS under the user id's decimal
 * text and fills the notification count cache, and onClose removes it again. sendUserMessage reads
 * SOCKETS from any thread, so its userId must use the same decimal form, e.g. "42" for user 42.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.tomcat.websocket.server.WsServerContainer;
import org.json.JSONObject;

/**
 * The push channel of the notifications: a request of a signed-in session, or authenticated like
 * the API (header authtoken), becomes a WebSocket, on which the user's messages are sent.
 */
public class NotificationServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(NotificationServlet.class.getName());
    /**
     * Key under which doGet hands the user id to onOpen through the endpoint config's user
     * properties.
     */
    private static final String USER_ID = "userId";
    /** The open sockets of each user. */
    private static final Map<String, Set<Session>> SOCKETS = new ConcurrentHashMap<>();

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // API authentication runs only when the request has no signed-in session user.
            Long userId = getSignedInUserId(request);
            if (userId == null) {
                SDPAPIAuthenticationUtil.authenticateAPICall(request);
                // The id comes from the thread-local, which the finally block clears once the
                // upgrade call returns.
                userId = MDHThreadLocal.getUserId();
            }
            // A config is built per request, so each socket carries its own user id.
            ServerEndpointConfig config = ServerEndpointConfig.Builder.create(UserSocket.class, request.getServletPath()).build();
            config.getUserProperties().put(USER_ID, userId);
            ((WsServerContainer) getServletContext().getAttribute(ServerContainer.class.getName())).upgradeHttpToWebSocket(request, response, config, Collections.emptyMap());
        } catch (SDPAPIException e) {
            // An authentication failure gets an API error response with the exception's code, and
            // no upgrade happens.
            SDPAPIUtil.writeFailureResponse(response, e.getErrorCode(), e.getMessage(), null);
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            // Both thread-locals are cleared on every path so a pooled thread does not keep this
            // user or help desk for its next request.
            MDHThreadLocal.setUserId(null);
            MDHThreadLocal.setHelpdeskId(null);
        }
    }

    /** The user signed in on the request's session (its single-sign-on id), or null. */
    private static Long getSignedInUserId(HttpServletRequest request) throws Exception {
        // false keeps this call from creating sessions for API clients that have none.
        HttpSession session = request.getSession(false);
        String ssoId = session == null ? null : (String) session.getAttribute("JSESSIONIDSSO");
        if (ssoId == null) {
            return null;
        }
        DataObject account = AuthDBUtil.getAccountDOForSSOID(ssoId, AuthDBUtil.getServiceNameForContext(request.getContextPath()));
        // With no AaaLogin row the result is null, so doGet falls back to API authentication.
        return account.containsTable("AaaLogin") ? (Long) account.getFirstValue("AaaLogin", "USER_ID") : null;
    }

    /** Sends the message to the user's open sockets; without one it is dropped. */
    public static void sendUserMessage(String userId, Message message) {
        // For a user with no entry, the empty set makes this a no-op.
        for (Session session : SOCKETS.getOrDefault(userId, Collections.emptySet())) {
            try {
                // Sends on one session are serialized, because the basic remote endpoint rejects a
                // send while another is in progress.
                synchronized (session) {
                    session.getBasicRemote().sendText(message.toJSON());
                }
            } catch (IOException | IllegalStateException e) {
                // A failed socket is only logged, and the user's other sockets still get the
                // message.
                LOGGER.log(Level.WARNING, "Cannot send a notification message to user " + userId, e);
            }
        }
    }

    /** Puts the user's count of notifications owned by others into the count cache, unless it is there. */
    static synchronized void addUserNotificationCount(Long userId) throws Exception {
        // The cached map is read, changed and written back; the method's class lock keeps two
        // opens in this class from losing each other's entry.
        HashMap<Long, JSONObject> counts = (HashMap<Long, JSONObject>) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
        if (counts == null) {
            counts = new HashMap<>();
        }
        // A cached count is kept as is, so a new socket for the same user does not recount.
        if (!counts.containsKey(userId)) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UserNotifications"));
            query.addJoin(new Join("UserNotifications", "DynamicNotifications", new String[]{"DYNAMICNOTIFICATIONID"}, new String[]{"DYNAMICNOTIFICATIONID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("UserNotifications", "*"));
            Column owner = Column.getColumn("DynamicNotifications", "OWNERID");
            // The OR with a null test is needed because NOT_EQUAL alone would not match rows
            // without an owner. For example, if user 5 has rows owned by 5, 7 and nobody, the
            // count is 2.
            query.setCriteria(new Criteria(Column.getColumn("UserNotifications", "USERID"), userId, QueryConstants.EQUAL)
                    .and(new Criteria(owner, userId, QueryConstants.NOT_EQUAL).or(new Criteria(owner, null, QueryConstants.EQUAL))));
            counts.put(userId, new JSONObject().put("notifCount", DataAccessUtil.getInstance().get(query).size("UserNotifications")));
        }
        // The map is written back even when nothing changed, which also stores a newly created
        // map.
        CacheUtil.addToCache("USER_NOTIFICATION_COUNT", counts, null);
    }

    /** A user's open socket. */
    public static class UserSocket extends Endpoint {

        public void onOpen(Session session, EndpointConfig config) {
            Long userId = (Long) config.getUserProperties().get(USER_ID);
            // The concurrent set lets a user hold several sockets at once, such as several tabs.
            SOCKETS.computeIfAbsent(userId.toString(), id -> ConcurrentHashMap.newKeySet()).add(session);
            try {
                // A counting failure is only logged, and the socket stays open.
                addUserNotificationCount(userId);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cannot count the notifications of user " + userId, e);
            }
        }

        public void onClose(Session session, CloseReason closeReason) {
            // The session is removed from every user's set because its user is not looked up here.
            SOCKETS.values().forEach(sessions -> sessions.remove(session));
        }
    }
}
