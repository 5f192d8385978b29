/*
 * Builds storage paths with unique names for uploaded files, issues and checks encrypted tokens
 * that grant access to a file, and flags the files tied to an entity record as deleted.
 * constructFilePathWithUniqueName sanitizes the name, then
 * checkAndUpdateUniqueFileNameGivenRelativePath swaps it for a random name, and
 * checkAndUpdateFileName adds a counter if that name still clashes. getFileToken encodes entity,
 * id, user and expiry into an encrypted string that isValidToken later decrypts and matches
 * against the request's navigation chain and the current user. markAssociatedFilesAsDeleted walks
 * an entity's fields through getFileIds and getEntityIds, then sets ISDELETED on the collected
 * media and attachment rows.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;

public class FileInfoUtil {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static FileInfoUtil fileInfoUtil = null;
    /**
     * Resolved once, when the class is loaded.
     */
    public static final String HOME_DIR = SDDataManager.getInstance().getRootDir();
    /**
     * Formats a time as a month-and-year folder, then day and hour subfolders, so files stored in
     * the same hour share one directory. Each thread has its own formatter.
     */
    public static final ThreadLocal<SimpleDateFormat> SDFDATE = ThreadLocal.withInitial(() -> new SimpleDateFormat("MMMyyyy" + File.separator + "dd" + File.separator + "HH"));
    private static final Logger LOGGER = Logger.getLogger(FileInfoUtil.class.getName());
    /**
     * For these entities, non-attachment media paths leave out the portal-based prefix that every
     * other stored file gets.
     */
    public static final List<String> ESM_DIRECTORY_ENTITIES = new ArrayList<>();

    static {
        ESM_DIRECTORY_ENTITIES.add("user");
        ESM_DIRECTORY_ENTITIES.add("technician");
        ESM_DIRECTORY_ENTITIES.add("orguser");
        ESM_DIRECTORY_ENTITIES.add("portal");
        ESM_DIRECTORY_ENTITIES.add("organization_detail");
    }

    /**
     * Keeps only dynamic fields whose display type is the attachment custom field type, so
     * getFileIds also scans attachment custom fields.
     */
    private static final Predicate<DynamicField> ATTACHMENT_FIELD_FILTER = dynamicField -> dynamicField.getDisplayType().equals(CustomModuleConstants.CustomFieldType.ATTACHMENT.getFieldName());

    public static FileInfoUtil getInstance() {
        if (fileInfoUtil == null) {
            fileInfoUtil = new FileInfoUtil();
        }
        return fileInfoUtil;
    }

    /**
     * Returns the sanitized name, or the name with a counter if a file of that name already exists
     * in the directory. Names are lowercased for the check, so "Report.pdf" clashes with
     * "report.pdf". If the directory is missing, listFiles gives null and the sanitized name is
     * returned unchanged. Errors are logged rather than thrown.
     */
    public static String checkAndUpdateFileName(String path, String fileName) throws Exception {
        String updatedFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
        try {
            File directory = new File(path);
            File[] files = directory.listFiles();
            ArrayList<String> fileNameList = new ArrayList<>();

            if (files != null) {
                for (File file : files) {
                    fileNameList.add(file.getName().toLowerCase());
                }

                if (fileNameList != null && fileNameList.size() > 0 && fileNameList.contains(fileName.toLowerCase())) {
                    // The counter goes before the last dot, so "archive.tar.gz" becomes
                    // "archive.tar(1).gz" and "readme" becomes "readme(1)".
                    int dotIndex = fileName.lastIndexOf(".");
                    String name = fileName;
                    String ext = "";
                    if (dotIndex != -1) {
                        name = fileName.substring(0, dotIndex);
                        ext = fileName.substring(dotIndex);
                    }
                    int i = 1;
                    // Counts up until a free name is found, e.g. with "a.pdf" and "a(1).pdf"
                    // present the result is "a(2).pdf".
                    while (fileNameList.contains(updatedFileName.toLowerCase())) {
                        updatedFileName = name + "(" + i + ")" + ext;
                        i++;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while checking and updating the file name", e);
        }
        return updatedFileName;
    }

    /**
     * Returns a new random name that keeps only the extension of the given name. On any error it
     * logs and returns the given name unchanged.
     */
    private static String checkAndUpdateUniqueFileNameGivenRelativePath(String path, String fileName) {
        String updatedFileName = fileName;
        try {
            String attachmentPath = ServiceDeskUtil.getInstance().getAttachmentPath();
            // Falls back to the server home directory when the configured attachment directory
            // does not exist on disk.
            if (!(new File(attachmentPath).exists())) {
                attachmentPath = ServiceDeskUtil.getInstance().getServerHomeDir();
            }
            // The regex matches the leading ".." of the relative path, so the check runs against
            // the absolute directory. The caller still gets back the relative form.
            path = path.replaceFirst("\\..", Matcher.quoteReplacement(attachmentPath));
            String ext = FilenameUtils.getExtension(fileName);
            // UUID with hyphens removed plus the lowercased extension, e.g. "Photo.PNG" gives 32
            // hex characters followed by ".png". A name with no extension ends in a bare ".".
            String uniqueFileName = RegExUtils.replaceAll(UUID.randomUUID().toString(), "-", "") + "." + ext.toLowerCase();
            updatedFileName = checkAndUpdateFileName(path, uniqueFileName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating UUID filename", e);
        }
        return updatedFileName;
    }

    /**
     * Returns a relative path of the form "../fileAttachments/<portal
     * path><entity>/<MMMyyyy>/<dd>/<HH>/<random>.<ext>", with "mediaFiles" instead of
     * "fileAttachments" when isAttachment is false. The file itself is not created here.
     */
    public static String constructFilePathWithUniqueName(String entityName, String fileName, boolean isAttachment) throws Exception {
        fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
        long currentTimeMS = System.currentTimeMillis();
        String constructedPath;
        // Attachments always go under the portal-based path. Media for the directory entities
        // listed above go straight under the entity name.
        if (isAttachment || !ESM_DIRECTORY_ENTITIES.contains(entityName)) {
            constructedPath = ServiceDeskUtil.getInstance().getPortalBasedPath() + entityName + File.separator + SDFDATE.get().format(currentTimeMS) + File.separator;
        } else {
            constructedPath = entityName + File.separator + SDFDATE.get().format(currentTimeMS) + File.separator;
        }
        String entityFolder = isAttachment ? "fileAttachments" : "mediaFiles";
        String filePath = ".." + File.separator + entityFolder + File.separator + constructedPath;
        String updatedFileName = checkAndUpdateUniqueFileNameGivenRelativePath(filePath, fileName);
        return filePath + updatedFileName;
    }


    /**
     * Returns true only when the token decrypts to an entity and id found in the navigation chain,
     * has not expired, and either carries no user or carries the current thread's user. A user
     * mismatch throws 4002 instead of returning false. An empty key just returns false. A number
     * that fails to parse propagates as NumberFormatException.
     */
    public boolean isValidToken(String key, NavigationInfo navInfo) throws SDPAPIException {
        boolean isAuthorized = false;
        if (StringUtils.isNotEmpty(key)) {
            String paramValue = SDPAPIUtil.decrypt(key);
            // The decrypted text has the layout getFileToken writes, e.g. "request,42,,<expiry>".
            // String.split drops trailing empty pieces.
            String[] params = paramValue.split(",");

            //params entity,entityId,userId,expiry time in epoch
            if (params.length < 2) {
                LOGGER.log(Level.SEVERE, "Insufficient values in the image token for authorisation");
                throw new SDPAPIException(4001);
            }
            long expiryTime = 0;
            Long userIdInParam = null;
            String entityInParam = null;
            Long entityIdInParam = null;
            for (int i = 0; i < params.length; i++) {
                String value = params[i];
                // Empty pieces are skipped, so an empty id or user slot stays null. A missing
                // expiry stays 0, which makes the token count as expired.
                if (!StringUtils.isEmpty(value)) {
                    switch (i) {
                        case 0: {
                            entityInParam = value;
                            break;
                        }
                        case 1: {
                            entityIdInParam = Long.parseLong(value);
                            break;
                        }
                        case 2: {
                            userIdInParam = Long.parseLong(value);
                            break;
                        }
                        case 3: {
                            expiryTime = Long.parseLong(value);
                            break;
                        }
                        // More than four non-empty pieces is rejected as a malformed token.
                        default: {
                            LOGGER.log(Level.SEVERE, "Invalid param present in the image token");
                            throw new SDPAPIException(4001);
                        }
                    }
                }
            }
            boolean isTokenExpired = expiryTime < System.currentTimeMillis();
            boolean isValidToken = isValidToken(entityInParam, entityIdInParam, navInfo);
            if (isValidToken && !isTokenExpired) {
                if (userIdInParam != null) {
                    if (!userIdInParam.equals(MDHThreadLocal.getUserId())) {
                        throw new SDPAPIException(4002);
                    }
                    isAuthorized = true;
                } else {
                    isAuthorized = true;
                }
            }
        } else {
            LOGGER.log(Level.SEVERE, "Given token is invalid");
        }
        return isAuthorized;
    }

    /**
     * Checks the immediate parent first, then up to five grandparent levels. A level matches when
     * the entity names are equal and the ids are either both null or equal.
     */
    private boolean isValidToken(String entityInParam, Long entityIdInParam, NavigationInfo navigationInfo) {
        boolean isValidToken = false;
        for (int i = 0; i < 6; i++) {
            // walk up the navigation chain looking for the entity the token was issued for
            if (entityInParam.equals(navigationInfo.getParentEntity().getName()) && ((entityIdInParam == null && navigationInfo.getParentId() == null) || (entityIdInParam != null && entityIdInParam.equals(navigationInfo.getParentId())))) {
                isValidToken = true;
                break;
            } else if (navigationInfo.getGrandParentInfo() != null) {
                navigationInfo = navigationInfo.getGrandParentInfo();
            } else {
                break;
            }
        }
        return isValidToken;
    }


    /**
     * Slots for null ids are written empty, so the comma positions stay fixed for the parser in
     * isValidToken. A null expiry gets the default of one day from now.
     */
    public String getFileToken(String entity, Long entityId, Long userId, Long expirytime) {
        String paramValue = entity + ",";
        if (entityId == null) {
            paramValue += ",";
        } else {
            paramValue += entityId + ",";
        }
        if (userId == null) {
            paramValue += ",";
        } else {
            paramValue += userId + ",";
        }
        if (expirytime == null) {
            expirytime = getDefaultExpiryTimeForFileToken();
        }
        paramValue += expirytime;
        return SDPAPIUtil.encrypt(paramValue);
    }

    public static Long getDefaultExpiryTimeForFileToken() {
        // Now plus 86,400,000 ms, as epoch milliseconds, the same unit isValidToken compares
        // against.
        return System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
    }

    /**
     * Rows are only flagged with ISDELETED, not removed. Each table is updated in one bulk IN
     * query, and a table is skipped when no ids were found for it.
     */
    public void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception {
        ArrayList<Long> mediaIds = new ArrayList<Long>();
        ArrayList<Long> attachmentsIds = new ArrayList<Long>();

        this.getFileIds(new ArrayList<Long>(Arrays.asList(id)), entity, mediaIds, attachmentsIds);

        if (!mediaIds.isEmpty()) {
            // mark associated media as deleted in MediaDetails
            UpdateQuery query = new UpdateQueryImpl("MediaDetails");
            Criteria c = new Criteria(new Column("MediaDetails", "MEDIAID"), mediaIds.toArray(), QueryConstants.IN);
            query.setCriteria(c);
            query.setUpdateColumn("ISDELETED", true);
            DataAccessUtil.getInstance().update(query);
        }
        if (!attachmentsIds.isEmpty()) {
            // mark associated attachments as deleted in SDeskAttachment
            UpdateQuery query = new UpdateQueryImpl("SDeskAttachment");
            Criteria c = new Criteria(new Column("SDeskAttachment", "ATTACHMENTID"), attachmentsIds.toArray(), QueryConstants.IN);
            query.setCriteria(c);
            query.setUpdateColumn("ISDELETED", true);
            DataAccessUtil.getInstance().update(query);
        }
    }

    /**
     * Convenience overload that resolves the entity by name first.
     */
    public void markAssociatedFilesAsDeleted(Long id, String entityName) throws Exception {
        Entity entity = Entity.getByName(entityName);
        markAssociatedFilesAsDeleted(id, entity);
    }

    /**
     * Adds to the caller's mediaIds and attachmentIds lists rather than returning new ones. It
     * scans reference fields plus attachment custom fields. Image or video fields add media ids,
     * fields referring to attachment or one of its descendants add attachment ids, and other
     * standalone or "after"-added sub-entities are searched again with their own ids.
     */
    protected void getFileIds(ArrayList<Long> entityIds, Entity entity, ArrayList<Long> mediaIds, ArrayList<Long> attachmentIds) throws Exception {


        List<Field> fields = new ArrayList<>(EntityFields.getRefEntityFields(entity));
        fields.addAll(AdditionalFieldUtil.getDynamicFields(entity, ATTACHMENT_FIELD_FILTER, "ATTACHMENT_FIELDS").values());
        for (Field field : fields) {

            if (InlineImageUtil.isImageOrVideoField(field)) {
                mediaIds.addAll(getEntityIds(entityIds, field.getTableName(), field.getColumnName(), entity.getIdentifierField().getColumnName(), entity));
            } else if (field.getRefEntity() != null && field.getRefEntity() == Entity.getByName("attachment") || field.getRefEntity().isDescendantOf(Entity.getByName("attachment"))) {
                attachmentIds.addAll(getEntityIds(entityIds, field.getTableName(), field.getColumnName(), entity.getIdentifierField().getColumnName(), entity));
            } else {
                if ((field.isStandaloneCRUD() || (field.isAddRefEntityEnabled() && "after".equals(field.getAddRefEntity()))) && field.getTableName() != null) {
                    ArrayList<Long> subentityIds = getEntityIds(entityIds, field.getTableName(), field.getColumnName(), entity.getIdentifierField().getColumnName(), entity);
                    // Recursion stops when a level yields no sub-entity ids, so empty branches
                    // issue no further queries.
                    if (!subentityIds.isEmpty()) {
                        getFileIds(subentityIds, field.getRefEntity(), mediaIds, attachmentIds);
                    }
                }
            }
        }
    }

    /**
     * Selects the values in columnName for rows whose criteria column is in entityIds. It returns
     * an empty list when the table, the value column or the resolved criteria column is null.
     */
    private ArrayList<Long> getEntityIds(ArrayList<Long> entityIds, String tableName, String columnName, String critColumnName, Entity entity) throws Exception {
        // If the field's table has no column named after the entity's identifier, the referring
        // column is looked up from the schema metadata instead.
        if (!new Row(tableName).getColumns().contains(critColumnName)) {
            critColumnName = SDPMetaDataUtil.getReferringColumnName(entity.getIdentifierField().getTableName(), tableName, entity);
        }
        if (critColumnName != null && tableName != null && columnName != null) {
            ArrayList<Long> ids = new ArrayList<>();
            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, columnName));
            sq.addSelectColumn(Column.getColumn(tableName, critColumnName));
            Criteria c = new Criteria(Column.getColumn(tableName, critColumnName), entityIds.toArray(), QueryConstants.IN);
            sq.setCriteria(c);
            DataObject dob = DataAccessUtil.getInstance().get(sq);
            Iterator it = dob.getRows(tableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                ids.add(r.getLong(columnName));
            }
            return ids;
        }
        return new ArrayList<>();
    }

}
