// Stand-in for the maker's sign-in framework: records a change of the sign-in factor settings as a system-log row.
package com.calvodex.adsf.impl;

import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SDAuthFactorConfigAuditImpl {

    public void updateConfigAuditDetails(HttpServletRequest request, String loginName, String domainName, JSONObject auditDetails) {
        String audit = auditDetails.getString("AUDIT_NAME");
        ServiceDeskUtil.getInstance().populateSystemLog("TwoFactorAuthentication", audit,
                audit + " changed by " + loginName + (domainName == null || domainName.isEmpty() ? "" : " (" + domainName + ")") + " from " + request.getRemoteAddr(),
                null, ErrorLogUtil.INFO, ErrorLogUtil.UPDATE);
    }
}
