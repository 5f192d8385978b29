// Stand-in for the maker's sign-in framework: whether admin operations ask for the second factor (AccessRule OPERATION_TFA).
package com.calvodex.adsf.authfactor.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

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
}
