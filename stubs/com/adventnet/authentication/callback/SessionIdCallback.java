// Stand-in for the maker's login framework: asks the callback handler for the id of the account session being closed.
package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;

public class SessionIdCallback implements Callback {

    private Long sessionId;

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }
}
