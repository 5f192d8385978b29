/*
 * Checks how paths under /portal/<alias>/ become redirects into a portal. Direct calls to
 * getAliasRedirectionURL with fake servlet objects check the returned target and the PORTALID
 * cookie added to the response. One test instead drives the running server over HTTP. When an
 * alias is not known, the helpdesk id set on MDHThreadLocal becomes the cookie's portal.
 */
package com.calvodex.servicedesk.setup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.test.FakeRequest;
import com.calvodex.servicedesk.test.FakeResponse;
import com.calvodex.servicedesk.test.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;

/** Portal aliases of WEB-INF/urlrewrite.xml: the alias's portal goes into cookie PORTALID. */
class URLRewriteUtilTest {

    @Test
    void aliasSwitchesToItsPortal() {
        // Thread portal 3 differs from the alias's portal 1, so the cookie value shows that the
        // alias chose the portal.
        MDHThreadLocal.setHelpdeskId(3L);
        FakeRequest request = new FakeRequest();
        request.queryString = "viewName=open";
        FakeResponse response = new FakeResponse();
        // The /portal/itdesk prefix is stripped and the request's query string is appended after
        // '?', giving a relative target.
        assertEquals("WOListView.do?viewName=open", URLRewriteUtil.getInstance().getAliasRedirectionURL("/portal/itdesk/WOListView.do", request.build(), response.build()));
        Cookie cookie = response.cookies.get(0);
        // Name, value and path are joined so that one assertion checks all three; path / makes the
        // cookie apply site-wide.
        assertEquals("PORTALID=1 /", cookie.getName() + "=" + cookie.getValue() + " " + cookie.getPath());
    }

    @Test
    void unknownAliasKeepsTheThreadsPortalAndOtherPathsGiveNull() {
        MDHThreadLocal.setHelpdeskId(3L);
        FakeResponse response = new FakeResponse();
        // HRdesk, written with capitals, is handled as an unknown alias here, so the cookie takes
        // the thread's portal 3; the lower-case hrdesk request over HTTP below sets portal 1.
        assertEquals("WOListView.do", URLRewriteUtil.getInstance().getAliasRedirectionURL("/portal/HRdesk/WOListView.do", new FakeRequest().build(), response.build()));
        assertEquals("3", response.cookies.get(0).getValue());
        FakeResponse none = new FakeResponse();
        // A path outside /portal/ gets no redirect and must leave the response without any cookie.
        assertNull(URLRewriteUtil.getInstance().getAliasRedirectionURL("/WOListView.do", new FakeRequest().build(), none.build()));
        assertEquals(0, none.cookies.size());
    }

    @Test
    void bareAliasWithAQueryGivesNoRedirect() {
        FakeRequest request = new FakeRequest();
        request.queryString = "viewName=open";
        // An alias with no page after it gives null, even though a query string is present.
        assertNull(URLRewriteUtil.getInstance().getAliasRedirectionURL("/portal/itdesk", request.build(), new FakeResponse().build()));
    }

    /**
     * The default java.net.http client does not follow redirects, so the 302 and its headers stay
     * visible; the body is discarded.
     */
    private static HttpResponse<Void> get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding());
    }

    @Test
    void browserIsRedirectedIntoTheAliasPortal() throws Exception {
        String url = TestServer.start();
        HttpResponse<Void> alias = get(url + "/portal/itdesk/WOListView.do?viewName=open");
        assertEquals(302, alias.statusCode());
        // Over HTTP the target carries a leading slash, unlike the relative value that the direct
        // call returns.
        assertEquals("/WOListView.do?viewName=open", alias.headers().firstValue("Location").orElse(null));
        assertTrue(alias.headers().allValues("Set-Cookie").contains("PORTALID=1; Path=/"));
        assertTrue(get(url + "/portal/hrdesk/WOListView.do").headers().allValues("Set-Cookie").contains("PORTALID=1; Path=/"));
        // A servlet path outside /portal/ answers normally and is not redirected.
        assertEquals(200, get(url + "/servlet/PerformanceDebug").statusCode());
    }
}
