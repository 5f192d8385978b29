// Stand-in for the maker's sign-in framework: moves a user's two-factor enrollment (TFAEnrollment) to the multi-factor store (MFAEnrollment).
package com.calvodex.ads.fw.authentication.mfa;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

public class MFAMigrationHandler {

    /** Copies the user's enrollment once; a user without one, or already migrated, is left alone. */
    public static void migrateTFAtoMFAEnrollment(String loginName, String domainName) throws Exception {
        Long userId = AuthUtil.getUserId(loginName, domainName);
        Row enrollment = DataAccess.get("TFAEnrollment", new Criteria(Column.getColumn("TFAEnrollment", "USER_ID"), userId, QueryConstants.EQUAL)).getRow("TFAEnrollment");
        if (enrollment == null || !DataAccess.get("MFAEnrollment", new Criteria(Column.getColumn("MFAEnrollment", "USER_ID"), userId, QueryConstants.EQUAL)).isEmpty()) {
            return;
        }
        Row migrated = new Row("MFAEnrollment");
        for (String column : new String[]{"USER_ID", "MODE", "EMAIL", "ENROLLEDTIME"}) {
            migrated.set(column, enrollment.get(column));
        }
        DataObject rows = new WritableDataObject();
        rows.addRow(migrated);
        DataAccess.add(rows);
    }
}
