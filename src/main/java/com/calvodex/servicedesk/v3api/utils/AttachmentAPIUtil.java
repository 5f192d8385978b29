package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Attachments of records: files kept under fileAttachments of the attachment root, a
 * SDeskAttachment row each, linked to the record through the field's table.
 */
public class AttachmentAPIUtil {

    /** The download URL of a record's attachment, e.g. /api/v3/system_logs/5/attachments/9/_download. */
    public static final Pattern ATTACHMENT_URL_PATTERN = Pattern.compile("/api/v3/[a-z_]+/[0-9]+/attachments/[0-9]+/_download");

    private static final AttachmentAPIUtil INSTANCE = new AttachmentAPIUtil();

    public static AttachmentAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Stores a copy of the file as an attachment of the record, in the field of the entity. The
     * response carries the attachment, or the failure.
     */
    public EntityOrRelationshipResponse handleAttachments(File file, NavigationInfo navigationInfo, String description, Entity entity, Long entityId, Field field, Long userId, String contentType) {
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("attachment");
        EntityMessages messages = new EntityMessages();
        try {
            String filePath = FileInfoUtil.constructFilePathWithUniqueName(entity.getName(), file.getName(), true);
            File stored = new File(getAbsolutePath(filePath));
            stored.getParentFile().mkdirs();
            Files.copy(file.toPath(), stored.toPath());
            Row attachment = new Row("SDeskAttachment");
            attachment.set("FILENAME", file.getName());
            attachment.set("FILEPATH", filePath);
            attachment.set("FILESIZE", file.length());
            attachment.set("CONTENTTYPE", contentType != null ? contentType : Files.probeContentType(file.toPath()));
            attachment.set("CREATEDBY", userId);
            attachment.set("CREATEDTIME", System.currentTimeMillis());
            Row link = new Row(field.getTableName());
            link.set(SDPMetaDataUtil.getReferringColumnName(entity.getTableName(), field.getTableName(), entity), entityId);
            link.set(field.getColumnName(), attachment.get("ATTACHMENTID"));
            DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
            dataObject.addRow(attachment);
            dataObject.addRow(link);
            DataAccessUtil.getInstance().add(dataObject);
            response.setData(((DefaultEntityHandler) field.getRefEntity().getHandlerInstance()).convertToJSON(attachment));
        } catch (Exception e) {
            messages.addFailure(e);
        }
        response.addMessages(messages);
        return response;
    }

    /** The stored path "../fileAttachments/..." under the attachment root. */
    public String getAbsolutePath(String filePath) {
        return filePath.replaceFirst("^\\.\\.", Matcher.quoteReplacement(ServiceDeskUtil.getInstance().getAttachmentPath()));
    }
}
