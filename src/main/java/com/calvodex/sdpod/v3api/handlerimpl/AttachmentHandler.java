/*
 * Serves attachments through the default handler and adds file handling on top of it. A download
 * call without a user id is authorized by the request's key parameter, checked against the call's
 * navigation; every other call goes to the parent class's role check. The download operation reads
 * the attachment row by the call's id and answers with a file response built from its stored path,
 * file name and content type. A delete first tries to remove the file from disk, then lets the
 * default delete handle the record's files, row and history.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.FileInfoUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * Attachments: their files are downloaded with the custom operation "download", by a user of the
 * entity or with a file token in parameter key, and removed from disk when the attachment is deleted.
 */
public class AttachmentHandler extends DefaultEntityHandler {

    /**
     * Entity.getHandlerInstance builds handlers reflectively through a public constructor that
     * takes only the Entity, so this signature must stay.
     */
    public AttachmentHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Only a download with no user id takes the token path; a download by a signed-in user
        // still needs one of the entity's roles through super.
        if ("download".equals(info.operationName) && apiRequest.userId == null) {
            HttpServletRequest request = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
            // Without a current servlet request there is no key to read, so the call is refused.
            return request != null && FileInfoUtil.getInstance().isValidToken(request.getParameter("key"), apiRequest.navigationInfo);
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        if ("download".equals(apiRequest.convenienceOperationName)) {
            // The row is read by the call's id, which runRequest has already turned into an
            // existing record when an id was given.
            Row attachment = getEntityDO(apiRequest.entityId).getFirstRow("SDeskAttachment");
            FileResponse response = new FileResponse(entity.getName());
            response.setFilePath(AttachmentAPIUtil.getInstance().getAbsolutePath(attachment.getString("FILEPATH")));
            response.setFileName(attachment.getString("FILENAME"));
            response.setContentType(attachment.getString("CONTENTTYPE"));
            return new APIResult(response);
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected void handleDelete(DataObject dataObject, APIRequest apiRequest, EntityBeanObject oldBean) throws Exception {
        // The path is read from the row before super marks or removes it; the row is handled
        // whether or not a file was removed.
        new File(AttachmentAPIUtil.getInstance().getAbsolutePath(dataObject.getFirstRow("SDeskAttachment").getString("FILEPATH"))).delete();
        super.handleDelete(dataObject, apiRequest, oldBean);
    }
}
