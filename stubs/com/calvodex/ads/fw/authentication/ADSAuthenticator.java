// Stand-in for the maker's sign-in framework: the JAAS login module that checks the password of table AaaPassword, asks for the second factor and opens account sessions.
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAPI;
import com.sun.security.auth.UserPrincipal;
import com.zoho.authentication.DefaultAuthHandler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public abstract class ADSAuthenticator implements LoginModule {

    /** The message of the LoginException thrown when the password matched and the second factor is due. */
    public static final String TFA_REQUIRED = "TFA_REQUIRED";

    protected Principal principal;
    protected Subject subject;
    protected DataObject accountDO;
    protected HttpServletRequest request;
    protected HttpSession session;
    protected String hostName;
    protected String loginName;
    protected String domainName;
    protected String serviceName;
    protected boolean committed;
    protected CallbackHandler callbackHandler;
    private DefaultAuthHandler authHandler;

    /** Option authHandler names the class that decrypts the password sent. */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        try {
            authHandler = (DefaultAuthHandler) Class.forName((String) options.get("authHandler"), true, getClass().getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean login() throws LoginException {
        request = SecurityUtil.getCurrentRequest();
        session = request.getSession();
        if (session.getAttribute("MULTI_FACTOR_AUTH") == null) {
            TreeMap<Long, JSONObject> factors = new TreeMap<>();
            factors.put(1L, new JSONObject().put("IS_AUTHENTICATED", false));
            session.setAttribute("MULTI_FACTOR_AUTH", factors);
        }
        NameCallback name = new NameCallback("login name");
        PasswordCallback password = new PasswordCallback("password", false);
        try {
            callbackHandler.handle(new Callback[]{name, password});
        } catch (Exception e) {
            throw new LoginException("Error occured while handling callbacks");
        }
        loginName = name.getName() == null ? "" : name.getName();
        domainName = request.getParameter("domainName") == null ? "" : request.getParameter("domainName");
        hostName = request.getRemoteAddr();
        serviceName = AuthDBUtil.getServiceNameForContext(request.getContextPath());
        isValidLoginNameLength();
        String plainPassword = authHandler.decryptPassword(password.getPassword() == null ? "" : new String(password.getPassword()), request);
        boolean result;
        try {
            accountDO = getAccountDO();
            result = accountDO.containsTable("AaaAccount") && (matchesStoredPassword(plainPassword)
                    || ("****".equals(plainPassword) && Boolean.TRUE.equals(session.getAttribute("TFA_SUCCESS")) && loginName.equals(session.getAttribute("TFA_LOGIN_NAME"))));
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
        if (result && !loginName.equals(session.getAttribute("TFA_LOGIN_NAME"))) {
            // The second factor passed or skipped in this session was another user's.
            session.removeAttribute("TFA_SUCCESS");
            session.removeAttribute("SKIP_TWO_FACTOR_AUTHENTICATION");
            ((Map<Long, JSONObject>) session.getAttribute("MULTI_FACTOR_AUTH")).put(1L, new JSONObject().put("IS_AUTHENTICATED", false));
        }
        skipTFA(request, result);
        if (!result) {
            throw new FailedLoginException("Invalid login name or password");
        }
        principal = new UserPrincipal(loginName);
        session.setAttribute("TFA_LOGIN_NAME", loginName);
        session.setAttribute("TFA_DOMAIN_NAME", domainName.isEmpty() ? "-" : domainName);
        try {
            session.setAttribute("ADS_SESSION_LOGIN_ID", accountDO.getFirstValue("AaaLogin", "LOGIN_ID"));
            if (!Boolean.TRUE.equals(session.getAttribute("SKIP_TWO_FACTOR_AUTHENTICATION")) && !Boolean.TRUE.equals(session.getAttribute("TFA_SUCCESS"))
                    && !ADSTwoFactorAPI.isTrustedBrowser(request, (Long) accountDO.getFirstValue("AaaLogin", "USER_ID"))) {
                throw new LoginException(TFA_REQUIRED);
            }
        } catch (DataAccessException e) {
            throw new LoginException(e.getMessage());
        }
        return true;
    }

    /** Hook run before the password is checked; the login fails if it throws. */
    public void isValidLoginNameLength() throws LoginException {
    }

    /** Hook run after the password check with its result, before the second factor is asked. */
    public void skipTFA(HttpServletRequest request, boolean result) throws LoginException {
    }

    /** The login, account, service and password rows of the login name, domain and service. */
    private DataObject getAccountDO() throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaService", new String[]{"SERVICE_ID"}, new String[]{"SERVICE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaPassword", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
        for (String table : new String[]{"AaaLogin", "AaaAccount", "AaaPassword"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName.isEmpty() || "-".equals(domainName) ? null : domainName, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, QueryConstants.EQUAL)));
        return DataAccess.get(query);
    }

    /** AaaPassword.PASSWORD is the hex SHA-256 of SALT followed by the password. */
    private boolean matchesStoredPassword(String password) throws Exception {
        Row stored = accountDO.getRow("AaaPassword");
        return stored != null && MessageDigest.isEqual(stored.getString("PASSWORD").getBytes(StandardCharsets.UTF_8),
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((stored.getString("SALT") + password).getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
    }

    /** The names of the roles given to the account. */
    protected List getRoles() throws LoginException {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
            query.addJoin(new Join("AaaRole", "SDAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("AaaRole", "*"));
            query.setCriteria(new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID"), QueryConstants.EQUAL));
            List<String> roles = new ArrayList<>();
            for (Iterator names = DataAccess.get(query).get("AaaRole", "NAME"); names.hasNext(); ) {
                roles.add((String) names.next());
            }
            return roles;
        } catch (DataAccessException e) {
            throw new LoginException(e.getMessage());
        }
    }

    protected WritableCredential constructWritableCredential() throws LoginException {
        WritableCredential credential = new WritableCredential();
        try {
            credential.setUserId((Long) accountDO.getFirstValue("AaaLogin", "USER_ID"));
        } catch (DataAccessException e) {
            throw new LoginException(e.getMessage());
        }
        credential.setLoginName(loginName);
        credential.setDomainName(domainName);
        credential.setServiceName(serviceName);
        return credential;
    }

    /** Opens an AaaAccSession row and a single-sign-on id for it (session JSESSIONIDSSO); the session's id. */
    protected Object createAccSession() throws LoginException {
        try {
            Row accSession = new Row("AaaAccSession");
            accSession.set("ACCOUNT_ID", accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID"));
            accSession.set("USER_HOST", hostName);
            accSession.set("OPENTIME", System.currentTimeMillis());
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            String ssoId = HexFormat.of().formatHex(random);
            Row httpSession = new Row("AaaAccHttpSession");
            httpSession.set("SSO_ID", ssoId);
            httpSession.set("ACCOUNT_ID", accSession.get("ACCOUNT_ID"));
            httpSession.set("SESSION_ID", accSession.get("SESSION_ID"));
            DataObject rows = new WritableDataObject();
            rows.addRow(accSession);
            rows.addRow(httpSession);
            DataAccess.add(rows);
            session.setAttribute("JSESSIONIDSSO", ssoId);
            return accSession.get("SESSION_ID");
        } catch (DataAccessException e) {
            throw new LoginException(e.getMessage());
        }
    }

    /** Sets the session's CLOSETIME and drops its single-sign-on ids. */
    protected void closeAccSession(Long sessionId) throws LoginException {
        if (sessionId == null) {
            return;
        }
        try {
            UpdateQueryImpl close = new UpdateQueryImpl("AaaAccSession");
            close.setUpdateColumn("CLOSETIME", System.currentTimeMillis());
            close.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "SESSION_ID"), sessionId, QueryConstants.EQUAL));
            DataAccess.update(close);
            DataAccess.delete(new Criteria(Column.getColumn("AaaAccHttpSession", "SESSION_ID"), sessionId, QueryConstants.EQUAL));
        } catch (DataAccessException e) {
            throw new LoginException(e.getMessage());
        }
    }
}
