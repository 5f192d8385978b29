// Stand-in for the maker's login framework: the logged-in user, kept in the session under this class's name.
package com.adventnet.authentication;

public class Credential {

    protected Long userId;

    public Credential(Long userId) {
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }
}
