/*
 * Handles helpdesk (portal) requests: GETs and convenience operations use the inherited flow,
 * while add, update and delete go to MDHFactory instead of the generic write path. Before a write,
 * the current record is loaded and authorization is checked again with an AuthInfo built from the
 * operation name. isAuthorized uses that name to refuse deleting the default helpdesk. After an
 * add or update the record is reloaded by id and returned; a delete returns only a success
 * message.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.mdh.MDHFactory;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The helpdesks (portals): adding, renaming and deleting one goes through MDHFactory, which runs
 * the helpdesk lifecycle hooks; the creator owns the new helpdesk.
 */
public class PortalHandler extends DefaultEntityHandler {

    public PortalHandler(Entity entity) {
        super(entity);
    }

    /** The default helpdesk cannot be deleted. */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // For an add no record is loaded yet (eob is null), so this check only fires when a delete
        // targets an existing default helpdesk.
        if ("delete".equals(info.operationName) && eob != null && MDHSettings.getInstance().isDefaultHelpdesk(eob.getLong("id"))) {
            return false;
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    public APIResult processRequest(APIRequest apiRequest) throws Exception {
        if (apiRequest.convenienceOperationName != null || apiRequest.operation == EntityOperation.GET) {
            return super.processRequest(apiRequest);
        }
        // The stored record is read first so the authorization check can see its id.
        EntityBeanObject oldBean = apiRequest.entityId == null ? null : get(apiRequest.entityId, null);
        // Update or delete of an id with no record fails with 4007; only add may run without one.
        if (apiRequest.operation != EntityOperation.ADD && oldBean == null) {
            throw new SDPAPIException("sdp.api.error.record.notfound", 4007);
        }
        // The enum name is lower-cased, e.g. DELETE becomes "delete", which is the string
        // isAuthorized compares against.
        apiRequest.authInfo = new AuthInfo(apiRequest.operation.name().toLowerCase(Locale.ROOT));
        if (!isAuthorized(apiRequest.authInfo, entity.getRoles(), oldBean, apiRequest)) {
            throw new SDPAPIException("sdp.api.error.operation.notallowed", 4002);
        }
        // A missing wrapper object becomes an empty JSON object, so the getString("name") calls
        // below throw rather than hit a null.
        JSONObject input = apiRequest.inputData.getInputJSON().optJSONObject(entity.getName(), new JSONObject());
        apiRequest.response = new EntityOrRelationshipResponse(entity.getName());
        Long id = apiRequest.entityId;
        switch (apiRequest.operation) {
            case ADD:
                // The new helpdesk's id replaces the null request id so the reload below can find
                // it.
                id = MDHFactory.getInstance().createHelpdesk(input.getString("name"), apiRequest.userId);
                break;
            case UPDATE:
                MDHFactory.getInstance().updateHelpdesk(id, input.getString("name"));
                break;
            // Any operation other than ADD or UPDATE that gets this far is deleted, and it returns
            // early because there is no record left to reload.
            default:
                MDHFactory.getInstance().deleteHelpdesk(id);
                EntityMessages messages = new EntityMessages();
                messages.addLocalizedSuccessMessage("sdp.api.success.deleted");
                apiRequest.response.addMessages(messages);
                return new APIResult(apiRequest.response);
        }
        // The record is read back from the store rather than echoing the input.
        apiRequest.response.setData(get(id, null));
        return new APIResult(apiRequest.response);
    }
}
