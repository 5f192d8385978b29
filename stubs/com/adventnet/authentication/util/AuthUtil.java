// Stand-in for the maker's login framework: the user of a login name.
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

public class AuthUtil {

    /** AaaLogin.USER_ID of the login name in the domain ("" or "-" for a local login), or null. */
    public static Long getUserId(String loginName, String domainName) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName == null || domainName.isEmpty() || "-".equals(domainName) ? null : domainName, QueryConstants.EQUAL));
        return (Long) DataAccess.get("AaaLogin", criteria).getValue("AaaLogin", "USER_ID", null);
    }
}
