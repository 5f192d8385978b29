package com.calvodex.servicedesk.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataAccess;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil.MASKING_TYPE;
import com.calvodex.servicedesk.test.FakeRequest;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/** Sanitisers, masking and the helpers that secure pages and cookies. */
class SecurityUtilWebTest {

    private static final String WRAPPER = "com.adventnet.iam.security.SecurityRequestWrapper";

    private static void setSameSite(String value) throws Exception {
        UpdateQueryImpl update = new UpdateQueryImpl("GlobalConfig");
        update.setUpdateColumn("PARAMVALUE", value);
        update.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SAMESITECOOKIE", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SECURITY_SETTINGS", QueryConstants.EQUAL)));
        DataAccess.update(update);
    }

    @Test
    void pageResponseGetsSecurityHeadersNonceAndCsrfNames() {
        SecurityUtil util = new SecurityUtil();
        Map<String, String> headers = new HashMap<>();
        util.setResponseHeaders((HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletResponse.class},
                (proxy, method, args) -> "addHeader".equals(method.getName()) ? headers.put((String) args[0], (String) args[1]) : null));
        assertEquals(Map.of("X-Content-Type-Options", "nosniff", "X-Frame-Options", "SAMEORIGIN", "Referrer-Policy", "same-origin"), headers);

        FakeRequest fake = new FakeRequest();
        fake.cookies = new Cookie[]{new Cookie(SecurityUtil.CSRF_COOKIE_NAME, "c5rf")};
        HttpServletRequest request = fake.build();
        SecurityRequestWrapper wrapper = new SecurityRequestWrapper(request);
        fake.attributes.put(WRAPPER, wrapper);
        String nonce = util.getCSPNonce(request);
        assertEquals(wrapper.getCSPNonce(), nonce);
        assertEquals("<p>x</p><script src=\"a.js\" nonce=\"" + nonce + "\"></script><SCRIPT nonce=\"n0\">f()</SCRIPT><script nonce=\"" + nonce + "\">g()</script>",
                SecurityUtil.addNonceToScripts("<p>x</p><script src=\"a.js\"></script><SCRIPT nonce=\"n0\">f()</SCRIPT><script>g()</script>", nonce));
        assertEquals(SecurityUtil.CSRF_PARAM_NAME, util.getCSRFParamName(request));
        assertEquals("c5rf", util.getCSRFParamValue(request));
        assertEquals("Lax", util.getSameSiteValue(true));
    }

    @Test
    void nonceSentBackInTheHeaderIsKeptOnlyWhenWellFormed() {
        FakeRequest fake = new FakeRequest();
        SecurityRequestWrapper wrapper = new SecurityRequestWrapper(fake.build());
        fake.attributes.put(WRAPPER, wrapper);
        String issued = new SecurityRequestWrapper(fake.build()).getCSPNonce();
        fake.headers.put("X-CSPN-TOKEN", issued);
        SecurityUtil util = new SecurityUtil();
        assertEquals(issued, util.getCSPNonce(fake.build()));
        fake.headers.put("X-CSPN-TOKEN", "<script>alert(1)</script>");
        assertEquals(wrapper.getCSPNonce(), util.getCSPNonce(fake.build()));
    }

    @Test
    void sameSiteNoneIsDroppedOverHttpAndAnUnknownValueGivesNone() throws Exception {
        try {
            setSameSite("none");
            SecurityUtil util = new SecurityUtil();
            assertNull(util.getSameSiteValue(true));
            assertEquals("None", util.getSameSiteValue(false));
            setSameSite("sometimes");
            assertNull(new SecurityUtil().getSameSiteValue(false));
        } finally {
            setSameSite("Lax");
        }
    }

    @Test
    void sanitisersStripPathUrlAndShellCharacters() throws Exception {
        SecurityUtil util = new SecurityUtil();
        assertEquals("__etc_passwd__a_b.txt", util.removeDirectoryTraversalChars("../etc/passwd..\\a/b\u0000.txt"));
        assertEquals("evil.comxy=1", util.removeURLCharacters("evil.com/#x?&y=1"));
        assertEquals("ls rm -rf /  echo id HOME  f  x", util.removeOSCommandInjectionChars("ls; rm -rf / && echo `id` $HOME > f | x!\n\\"));
        assertNull(util.removeDirectoryTraversalChars(null));
    }

    @Test
    void maskingShowsASeventhAtTheChosenEnds() {
        SecurityUtil util = new SecurityUtil();
        assertEquals("ab**********mn", util.getMaskedContent("abcdefghijklmn"));
        assertEquals("************mn", util.getMaskedContent("abcdefghijklmn", MASKING_TYPE.PREFIX));
        assertEquals("ab************", util.getMaskedContent("abcdefghijklmn", MASKING_TYPE.SUFFIX));
        assertEquals("a**d", util.getMaskedContent("abcd", MASKING_TYPE.CENTRE, 4));
        assertEquals("******", util.getMaskedContent("secret"));
        assertEquals("****", util.getMaskedContent("abcd", null, 2));
        assertEquals("", util.getMaskedContent(""));
    }

    @Test
    void remoteCommandIsLoggedWithItsUserAndClientAddress() {
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() { }
            public void close() { }
        };
        Logger logger = Logger.getLogger("RemoteCommandMonitoring");
        logger.addHandler(handler);
        MDHThreadLocal.setUserId(2L);
        try {
            SecurityUtil.logRemoteCommand("Network", "ping -c 1 host");
        } finally {
            MDHThreadLocal.setUserId(null);
            logger.removeHandler(handler);
        }
        assertEquals("Command \"ping -c 1 host\" is executed by the userid 2 from NA path in NA clientIP for the Network module",
                new SimpleFormatter().formatMessage(records.get(0)));

        FakeRequest fake = new FakeRequest();
        fake.remoteAddr = "10.0.0.9";
        assertEquals("10.0.0.9", SecurityUtil.getClientIP(fake.build()));
        fake.headers.put("X-Forwarded-For", "203.0.113.7, 10.0.0.1");
        assertEquals("10.0.0.1", SecurityUtil.getClientIP(fake.build()));
    }
}
