package com.calvodex.servicedesk.setup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.test.FakeRequest;
import com.calvodex.servicedesk.test.FakeResponse;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;

/** Portal aliases of WEB-INF/urlrewrite.xml: the alias's portal goes into cookie PORTALID. */
class URLRewriteUtilTest {

    @Test
    void aliasSwitchesToItsPortal() {
        MDHThreadLocal.setHelpdeskId(3L);
        FakeRequest request = new FakeRequest();
        request.queryString = "viewName=open";
        FakeResponse response = new FakeResponse();
        assertEquals("WOListView.do?viewName=open", URLRewriteUtil.getInstance().getAliasRedirectionURL("/portal/itdesk/WOListView.do", request.build(), response.build()));
        Cookie cookie = response.cookies.get(0);
        assertEquals("PORTALID=1 /", cookie.getName() + "=" + cookie.getValue() + " " + cookie.getPath());
    }

    @Test
    void unknownAliasKeepsTheThreadsPortalAndOtherPathsGiveNull() {
        MDHThreadLocal.setHelpdeskId(3L);
        FakeResponse response = new FakeResponse();
        assertEquals("WOListView.do", URLRewriteUtil.getInstance().getAliasRedirectionURL("/portal/HRdesk/WOListView.do", new FakeRequest().build(), response.build()));
        assertEquals("3", response.cookies.get(0).getValue());
        FakeResponse none = new FakeResponse();
        assertNull(URLRewriteUtil.getInstance().getAliasRedirectionURL("/WOListView.do", new FakeRequest().build(), none.build()));
        assertEquals(0, none.cookies.size());
    }
}
