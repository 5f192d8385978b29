/*
 * Reads a user's role names and account id from the authentication tables through one shared
 * instance. Both queries filter on AaaLogin.USER_ID and join outward from the login toward the
 * table being read.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The users of the helpdesks and their roles.
 */
public class MDHUsers {

    /**
     * The class keeps no state of its own, so callers share this one instance through getInstance.
     */
    private static final MDHUsers INSTANCE = new MDHUsers();

    public static MDHUsers getInstance() {
        return INSTANCE;
    }

    /** The names of the roles given to the user's accounts. */
    public List<String> getRolesForUser(Long userId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
        // The inner joins chain role to authorization to account to login, so only roles granted
        // to one of the user's accounts are kept; a role with no SDAuthorizedRole row drops out.
        query.addJoin(new Join("AaaRole", "SDAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("SDAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        // All role columns are selected so that the DataObject carries NAME for the loop below.
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
        DataObject roles = DataAccessUtil.getInstance().get(query);
        List<String> roleNames = new ArrayList<>();
        // The result holds AaaRole rows only, so walking their NAME column gives the role names in
        // the order the DataObject yields them.
        for (Iterator names = roles.get("AaaRole", "NAME"); names.hasNext(); ) {
            roleNames.add((String) names.next());
        }
        return roleNames;
    }

    /** The ACCOUNT_ID of the user's account (AaaLogin to AaaAccount). */
    public Long getAccountId(Long userId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccount"));
        // The single join is enough here because the account is reached straight from the user's
        // login row.
        query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
        // getFirstValue takes the first ACCOUNT_ID when the user's login leads to several
        // accounts.
        return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("AaaAccount", "ACCOUNT_ID");
    }
}
