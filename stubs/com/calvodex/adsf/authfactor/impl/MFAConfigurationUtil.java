// Stand-in for the maker's sign-in framework: whether admin operations ask for the second factor (AccessRule OPERATION_TFA).
package com.calvodex.adsf.authfactor.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MFAConfigurationUtil {

    public static boolean isTFAForAdminConfigurationEnabled() {
        try {
            return Boolean.TRUE.equals(DataAccess.get("AccessRule", new Criteria(Column.getColumn("AccessRule", "NAME"), "OPERATION_TFA", QueryConstants.EQUAL))
                    .getValue("AccessRule", "ISENABLED", null));
        } catch (Exception e) {
            Logger.getLogger(MFAConfigurationUtil.class.getName()).log(Level.SEVERE, "Cannot read AccessRule OPERATION_TFA", e);
            return false;
        }
    }

    /** On, and the user has enrolled for the second factor. */
    public static boolean isTFAForAdminConfigurationEnabled(Long userId) {
        try {
            return userId != null && isTFAForAdminConfigurationEnabled()
                    && !DataAccess.get("TFAEnrollment", new Criteria(Column.getColumn("TFAEnrollment", "USER_ID"), userId, QueryConstants.EQUAL)).isEmpty();
        } catch (Exception e) {
            Logger.getLogger(MFAConfigurationUtil.class.getName()).log(Level.SEVERE, "Cannot read the TFA enrollment", e);
            return false;
        }
    }

    /** Whether the access rule of the name is on; false when there is no such rule. */
    public static boolean getAccessRuleStatus(String ruleName) throws DataAccessException {
        return Boolean.TRUE.equals(DataAccess.get("AccessRule", new Criteria(Column.getColumn("AccessRule", "NAME"), ruleName, QueryConstants.EQUAL))
                .getValue("AccessRule", "ISENABLED", null));
    }

    /** Removes the access rule of the name. */
    public static void deleteAccessRuleAndAuthnFactorConfig(String ruleName) throws DataAccessException {
        DataAccess.delete(new Criteria(Column.getColumn("AccessRule", "NAME"), ruleName, QueryConstants.EQUAL));
    }
}
