// Stand-in for the maker's login framework: the form sign-in at /j_security_check, a JAAS LoginContext over conf/jaas.conf whose end closes with the HTTP session.
package com.adventnet.authentication;

import com.adventnet.authentication.callback.SessionIdCallback;
import com.adventnet.authentication.internal.WritableCredential;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;

import java.io.File;
import java.io.IOException;
import java.security.URIParameter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.json.JSONObject;

public class LoginServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(LoginServlet.class.getName());

    /** Answers the login module's questions: the posted name and password, and the id of the account session opened. */
    private static class LoginCallbackHandler implements CallbackHandler {
        private final String name;
        private final String password;
        private Long sessionId;

        LoginCallbackHandler(String name, String password) {
            this.name = name;
            this.password = password;
        }

        public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(name);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
                } else if (callback instanceof SessionIdCallback) {
                    ((SessionIdCallback) callback).setSessionId(sessionId);
                } else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        }
    }

    /** j_username, j_password (and domainName): 200 when signed in or when the second factor is due; else 401. */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        LoginCallbackHandler handler = new LoginCallbackHandler(request.getParameter("j_username"), request.getParameter("j_password"));
        try {
            Configuration configuration = Configuration.getInstance("JavaLoginConfig",
                    new URIParameter(new File(System.getProperty("server.dir", ".."), "conf/jaas.conf").toURI()));
            LoginContext loginContext = new LoginContext("ServiceDesk", new Subject(), handler, configuration);
            loginContext.login();
            WritableCredential credential = loginContext.getSubject().getPublicCredentials(WritableCredential.class).iterator().next();
            handler.sessionId = (Long) credential.getSessionId();
            request.getSession().setAttribute(Credential.class.getName(), credential);
            request.getSession().setAttribute(LoginContext.class.getName(), new HttpSessionBindingListener() {
                public void valueUnbound(HttpSessionBindingEvent event) {
                    try {
                        loginContext.logout();
                    } catch (LoginException e) {
                        LOGGER.log(Level.WARNING, "Sign-out failed", e);
                    }
                }
            });
            response.getWriter().write(new JSONObject().put("status", "SUCCESS").put("roles", credential.getRoles()).toString());
        } catch (LoginException e) {
            if (ADSAuthenticator.TFA_REQUIRED.equals(e.getMessage())) {
                response.getWriter().write(new JSONObject().put("status", "TFA_REQUIRED").toString());
                return;
            }
            Object text = request.getAttribute("login_name_max_length_exceed");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.getWriter().write(new JSONObject().put("status", "FAILED").put("message", text != null ? text : e.getMessage()).toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Sign-in failed", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
