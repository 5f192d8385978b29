/*
 * Handles the implementation-plan entity by taking over one convenience operation, delete_slides,
 * and passing every other request to the inherited handler. That operation deletes the slide rows
 * keyed to the requested plan id and replies with an entity response that carries only a localized
 * success message.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * The implementation plans of the setup tour; operation delete_slides removes a plan's slides.
 */
public class ImplementationPlanHandler extends DefaultEntityHandler {

    public ImplementationPlanHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        // The literal-first equals also covers a null operation name, so plain CRUD requests go to
        // the parent too.
        if (!"delete_slides".equals(apiRequest.convenienceOperationName)) {
            return super.handleOperation(apiRequest);
        }
        // Rows are matched on PLANID equal to the request's entity id, so only that plan's slides
        // go; the plan row itself is not deleted here.
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ImplementationPlan_slides", "PLANID"), apiRequest.entityId, QueryConstants.EQUAL));
        // The response must exist before the messages are attached to it below.
        apiRequest.response = new EntityOrRelationshipResponse(entity.getName());
        EntityMessages messages = new EntityMessages();
        messages.addLocalizedSuccessMessage("sdp.api.success.deleted");
        apiRequest.response.addMessages(messages);
        return new APIResult(apiRequest.response);
    }
}
