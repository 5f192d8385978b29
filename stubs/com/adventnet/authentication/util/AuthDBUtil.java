// Stand-in for the maker's login framework: account lookups in its Aaa tables.
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public class AuthDBUtil {

    /** The root context belongs to service System; any other to the service named as the context. */
    public static String getServiceNameForContext(String contextPath) {
        return contextPath == null || contextPath.isEmpty() ? "System" : contextPath.substring(1);
    }

    /** The login and account of the service that the single-sign-on session belongs to. */
    public static DataObject getAccountDOForSSOID(String ssoId, String serviceName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaService", new String[]{"SERVICE_ID"}, new String[]{"SERVICE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaAccHttpSession", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaAccHttpSession", "SSO_ID"), ssoId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, QueryConstants.EQUAL)));
        return DataAccess.get(query);
    }
}
