/*
 * Checks API key authentication over real HTTP calls: a valid administrator key reaches the
 * handler, while a wrong, an expired or a missing key gets 401 both as the HTTP status and as
 * response_status.status_code in the JSON body. It also checks which address getRemoteAddr takes
 * from X-Forwarded-For.
 */
package com.calvodex.servicedesk.security;

import static com.calvodex.servicedesk.test.ApiClient.adminKey;
import static com.calvodex.servicedesk.test.ApiClient.call;
import static com.calvodex.servicedesk.test.ApiClient.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.test.FakeRequest;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SdpAuthenticationProviderImplTest {

    @Test
    void aGoodKeyReachesTheHandlerAndOthersGet401() throws Exception {
        assertEquals(200, call("GET", "/api/v3/system_logs", adminKey(), null).statusCode());

        // The stored expiry time of 1 already lies in the past, so this row is refused like an
        // unknown key.
        update("INSERT INTO TechnicianKey (TECHNICIANKEY, USERID, EXPIRYTIME) VALUES ('EXPIRED-KEY', 2, 1) ON CONFLICT DO NOTHING");
        try {
            for (String key : new String[]{"WRONG-KEY", "EXPIRED-KEY", null}) {
                HttpResponse<String> response = call("GET", "/api/v3/system_logs", key, null);
                assertEquals(401, response.statusCode());
                assertEquals(401, new JSONObject(response.body()).getJSONObject("response_status").getInt("status_code"));
            }
        } finally {
            // Deleting the row in finally keeps the insert free to run again.
            update("DELETE FROM TechnicianKey WHERE TECHNICIANKEY = ?", "EXPIRED-KEY");
        }
    }

    @Test
    void originIpIsTheOneTheLoadBalancerAppendedNotTheClientsOwn() {
        FakeRequest fake = new FakeRequest();
        fake.headers.put("X-Forwarded-For", "203.0.113.7, 10.0.0.1");
        // The last forwarded entry is chosen over both the client's own first entry and the
        // address passed as the second argument.
        assertEquals("10.0.0.1", new SdpAuthenticationProviderImpl().getRemoteAddr(fake.build(), "10.0.0.2"));
    }
}
