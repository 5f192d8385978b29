package com.calvodex.servicedesk.additionalfields;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONObject;

/**
 * The rules of one module's added fields.
 */
public class AdditionalFieldAgent {

    /** Anyone may read the options of the module's fields; changing them needs an administrator (SDAdmin), else 4002. */
    public void optionsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean isRead = "get".equals(info.operationName) || "export".equals(info.operationName) || "allowed_values".equals(info.operationName) || "history".equals(info.operationName);
        if (!isRead && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            throw new SDPAPIException("sdp.api.error.operation.notallowed", 4002);
        }
    }

    /** The display name of an option's attribute (additional_attributes.<key>) of the field of the current call, or null. */
    public String getDisplayNameHistoryDiff(String fieldName) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        EntityBeanObject field = apiRequest == null || apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getParentBean();
        JSONObject config = field == null ? null : field.optJSONObject("options_additional_attribute_config");
        JSONObject attribute = config == null || !fieldName.startsWith("additional_attributes.") ? null : config.optJSONObject(fieldName.substring("additional_attributes.".length()));
        return attribute == null ? null : attribute.optString("display_name", null);
    }
}
