package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticates API calls by the technician key in header authtoken.
 */
public class SDPAPIAuthenticationUtil {

    /** Binds the key's user and the default helpdesk to the thread; a missing, unknown or expired key gives 401. */
    public static void authenticateAPICall(HttpServletRequest request) throws Exception {
        String key = request.getHeader("authtoken");
        Row technicianKey = key == null ? null : DataAccessUtil.getInstance()
                .get("TechnicianKey", new Criteria(Column.getColumn("TechnicianKey", "TECHNICIANKEY"), key, QueryConstants.EQUAL)).getRow("TechnicianKey");
        if (technicianKey == null || (technicianKey.getLong("EXPIRYTIME") != null && technicianKey.getLong("EXPIRYTIME") < System.currentTimeMillis())) {
            throw new SDPAPIException("sdp.api.error.authtoken.invalid", HttpServletResponse.SC_UNAUTHORIZED);
        }
        MDHThreadLocal.setUserId(technicianKey.getLong("USERID"));
        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
    }
}
