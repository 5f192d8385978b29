// Stand-in for the maker's login framework: a role of the signed-in subject.
package com.adventnet.authentication;

import java.security.Principal;

public class RolePrincipal implements Principal {

    private final String roleName;

    public RolePrincipal(String roleName) {
        this.roleName = roleName;
    }

    public String getName() {
        return roleName;
    }
}
