/*
 * Answers one entity's API calls from the records of its table, read and written through
 * DataAccessUtil queries. processRequest puts the call into APIContext, loads and authorizes the
 * record it names, then dispatches to a custom operation or to list, get, add, edit or delete,
 * each of which fills the call's response. Rows become JSON in convertToJSON and input JSON
 * becomes rows in fillRow, where each reference is resolved by the referred entity's own handler.
 * Adds, edits and deletes write audit history when the entity lists history, and many protected
 * methods are hooks that subclasses override.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.FileInfoUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Get, list, add, edit and delete of an entity's records in its table, for the users that hold one
 * of its roles, and the custom operations import, export, allowed_values and history where the
 * entity lists them; subclasses add custom operations and their own rules through the hooks.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {

    private static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());

    /**
     * The entity served; Entity.getHandlerInstance keeps one handler per entity, so this instance
     * is shared by all calls to it.
     */
    protected Entity entity;

    /**
     * Called reflectively by Entity.getHandlerInstance, which looks up a constructor taking just
     * the Entity; subclasses keep that signature.
     */
    public DefaultEntityHandler(Entity entity) {
        this.entity = entity;
    }

    /** Authorizes the call against the record it names, then runs its custom operation or get, list, add, edit or delete. */
    public APIResult processRequest(APIRequest apiRequest) throws Exception {
        // The enclosing call is saved and restored in finally, so a nested call hands APIContext
        // back to its caller on return and on an exception alike.
        APIRequest outerRequest = APIContext.getAPIRequest();
        APIContext.setAPIRequest(apiRequest);
        try {
            return runRequest(apiRequest);
        } finally {
            APIContext.setAPIRequest(outerRequest);
        }
    }

    /**
     * Order matters: the record is read before authorization so that isAuthorized and the links
     * can look at it, and no operation runs until authorization passes.
     */
    private APIResult runRequest(APIRequest apiRequest) throws Exception {
        EntityBeanObject oldBean = null;
        if (apiRequest.entityId != null) {
            // The record is read through the navigation, so an id that exists under another parent
            // record gives the same 4007 as a missing one.
            oldBean = get(apiRequest.entityId, apiRequest.navigationInfo);
            if (oldBean == null) {
                throw new SDPAPIException("sdp.api.error.record.notfound", 4007);
            }
        } else if (apiRequest.convenienceOperationName == null && (apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.DELETE)) {
            // An edit or delete needs an id, but a custom operation may run without one.
            throw new SDPAPIException("sdp.api.error.id.required", 4001);
        }
        // The name used for roles and links is the custom operation, or the enum name in lower
        // case, e.g. UPDATE gives update, the same form getLinks checks.
        String operationName = apiRequest.convenienceOperationName != null ? apiRequest.convenienceOperationName : apiRequest.operation.name().toLowerCase(Locale.ROOT);
        apiRequest.authInfo = new AuthInfo(operationName);
        // The parent and the old record travel on AuthInfo so that an overriding isAuthorized can
        // decide per record.
        apiRequest.authInfo.parentInfo = apiRequest.navigationInfo;
        apiRequest.authInfo.oldBean = oldBean;
        if (!isAuthorized(apiRequest.authInfo, entity.getRoles(), oldBean, apiRequest)) {
            throw new SDPAPIException("sdp.api.error.operation.notallowed", 4002);
        }
        // Custom operations return their own result and skip the response set up below, so each
        // one builds its own response.
        if (apiRequest.convenienceOperationName != null) {
            return handleOperation(apiRequest);
        }
        boolean isList = apiRequest.operation == EntityOperation.GET && apiRequest.entityId == null;
        // A GET without an id is a list; lists and bulk writes key the response by the entity's
        // path, a single record by its name.
        apiRequest.response = new EntityOrRelationshipResponse(isList || apiRequest.isBulkOperation() ? entity.getPath() : entity.getName());
        switch (apiRequest.operation) {
            case GET:
                if (isList) {
                    list(apiRequest);
                } else {
                    // The record already read for the check is the answer, so a get reads the
                    // record once.
                    apiRequest.response.setData(oldBean);
                    apiRequest.response.setLinks(getLinks(apiRequest.entityId, apiRequest, oldBean, false, null));
                }
                break;
            case ADD:
                add(apiRequest);
                break;
            case UPDATE:
                edit(apiRequest);
                break;
            // Every operation other than GET, ADD and UPDATE lands here and deletes the record
            // read above.
            default:
                delete(apiRequest, oldBean);
        }
        return new APIResult(apiRequest.response);
    }

    /** The user must hold one of the defined roles (null: the entity's), when any are defined. */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Null roles mean the entity's roles; runRequest passes them explicitly.
        if (definedRoles == null) {
            definedRoles = entity.getRoles();
        }
        for (int i = 0; i < definedRoles.length(); i++) {
            if (ServiceDeskUtil.getInstance().isUserContainsRole(definedRoles.getString(i))) {
                return true;
            }
        }
        // An empty list lets any user through; a non-empty one with no matching role refuses, e.g.
        // roles [A, B] and a user holding only C gives false.
        return definedRoles.isEmpty();
    }

    /** Custom operations: import, export, allowed_values and history, where the entity lists them. */
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String operation = apiRequest.convenienceOperationName;
        // A name is served only when the entity's operations list it, so an entity whose
        // configuration lacks export answers _export with 4007.
        if (entity.getOperations().has(operation)) {
            switch (operation) {
                case "import": return importRecords(apiRequest);
                case "export": return export(apiRequest);
                case "allowed_values": return allowedValues(apiRequest);
                case "history": return history(apiRequest);
                default: break;
            }
        }
        // Listed names without a case here and names not listed at all end in the same error;
        // subclasses handle their own names before calling super.
        throw new SDPAPIException("sdp.api.error.operation.unknown", 4007);
    }

    /** Narrows the records a list may show; every record by default. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
    }

    /** The navigation of one record of a bulk add; the same by default. */
    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo navigationInfo) throws Exception {
        return navigationInfo;
    }

    /** Deletes the record: marks it deleted where the entity has the field deleted, else removes its row; its files are marked deleted. */
    protected void handleDelete(DataObject dataObject, APIRequest apiRequest, EntityBeanObject oldBean) throws Exception {
        // Files are marked before the row is marked or removed.
        markAssociatedFilesAsDeleted(apiRequest.entityId, entity);
        // A field named deleted selects a soft delete: the row stays and only its flag changes.
        if (entity.getFieldByName("deleted") != null) {
            markAsDeleted(entity, new Long[]{apiRequest.entityId}, Collections.singletonList(apiRequest));
        } else {
            // A hard delete removes the first row of this entity's table from the DataObject that
            // delete loaded by the call's id, then writes it.
            dataObject.deleteRow(dataObject.getFirstRow(entity.getTableName()));
            DataAccessUtil.getInstance().update(dataObject);
        }
    }

    /** Sets the field deleted of the records. */
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
        UpdateQuery query = new UpdateQueryImpl(entity.getTableName());
        query.setUpdateColumn(entity.getFieldByName("deleted").getColumnName(), Boolean.TRUE);
        // One UPDATE sets the flag for all ids at once through an IN criteria on the identifier
        // column.
        query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdentifierField().getColumnName()), ids, QueryConstants.IN));
        try {
            DataAccessUtil.getInstance().update(query);
        } catch (DataAccessException e) {
            // The database error is logged with its cause and replaced by a generic 4004 for the
            // caller.
            LOGGER.log(Level.SEVERE, "Cannot mark records of " + entity.getName() + " deleted", e);
            throw new SDPAPIException("sdp.api.error.internal", 4004);
        }
    }

    /** A failed record of the call goes to the response's messages. */
    protected void handleError(APIRequest apiRequest, SDPAPIException exception) {
        // Each failure adds its own EntityMessages, so a bulk add with three failed records adds
        // three.
        EntityMessages messages = new EntityMessages();
        messages.addFailure(exception);
        apiRequest.response.addMessages(messages);
    }

    /** The operations of the entity that this user may run, as links; delete and update only for a record. */
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        JSONArray links = new JSONArray();
        JSONObject operations = entity.getOperations();
        for (String operation : operations.keySet()) {
            // Only delete and update are record links; every other listed operation is linked as a
            // custom one, e.g. path system_logs and id 5 give /api/v3/system_logs/5 for update and
            // /api/v3/system_logs/_export for export.
            boolean isCustom = !"delete".equals(operation) && !"update".equals(operation);
            // A list passes no id, which leaves out the record links; each link is authorized
            // under its own operation name.
            if ((isCustom || eid != null) && isAuthorized(new AuthInfo(operation), entity.getRoles(), eob, apiRequest)) {
                String href = "/api/v3/" + entity.getPath() + (isCustom ? "/_" + operation : "/" + eid);
                // The method is the string stored under the operation's key in the entity's
                // operations.
                links.put(new JSONObject().put("name", operation).put("href", href).put("method", operations.getString(operation)));
            }
        }
        return links;
    }

    /**
     * Hook for subclasses; by default FileInfoUtil marks the files that belong to the record.
     */
    protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception {
        FileInfoUtil.getInstance().markAssociatedFilesAsDeleted(id, entity);
    }

    /**
     * Reads without navigation, so no parent constraint applies; edit, getPartialData and the
     * cached subclass go through here.
     */
    public EntityBeanObject get(Long id) throws Exception {
        return get(id, null);
    }

    /** The record, reached through the parent records of the navigation, or null. */
    public EntityBeanObject get(Long id, NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = getSelectQuery(navigationInfo);
        query.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
        // The parent criteria built by getSelectQuery and the id criteria are merged, so the
        // record must meet both.
        query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), idCriteria(id)));
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        // An empty result has no table of this entity and gives null; convertToJSON reads the
        // request that processRequest put into APIContext.
        return dataObject.containsTable(entity.getTableName()) ? convertToJSON(APIContext.getAPIRequest(), dataObject) : null;
    }

    /**
     * Other handlers ask this one which column of a field's table points at a record of this
     * entity, see getCriteriaForRelationship and convertToDO.
     */
    public String getReferringColumnName(Field field) throws Exception {
        return SDPMetaDataUtil.getReferringColumnName(entity.getTableName(), field.getTableName(), entity);
    }

    /** The record's fields, null values as JSON null, times (type datetime) as {value, display_value}; a reference kept in its own table as {id, name}. */
    public EntityBeanObject convertToJSON(Row row) throws Exception {
        EntityBeanObject bean = new EntityBeanObject();
        for (Field field : entity.getFields()) {
            Object value = row.get(field.getColumnName());
            // The datetime case is checked first, then a plain field, then a reference stored in
            // this table; a reference kept in a link table matches no branch and is left out of
            // the bean.
            if (value != null && "datetime".equals(field.getType())) {
                bean.put(field.getName(), new JSONObject().put("value", value).put("display_value", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) value, null)));
            } else if (field.getRefEntity() == null) {
                bean.put(field.getName(), value == null ? JSONObject.NULL : value);
            } else if (field.getTableName().equalsIgnoreCase(entity.getTableName())) {
                // Any Number is read as a long, e.g. an Integer 7 gives 7L.
                EntityBeanObject refer = value == null ? null : EntityBeanUtil.getTempObject(field.getRefEntity(), ((Number) value).longValue());
                // The name costs a second read, through the referred entity's handler.
                bean.put(field.getName(), refer == null ? JSONObject.NULL : refer.put("name", getNameForReferEntity(value, field)));
            }
        }
        return bean;
    }

    /** The record of the DataObject. */
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dataObject) throws Exception {
        // Only the first row of this entity's table is turned into JSON; other tables in the
        // DataObject are ignored.
        return convertToJSON(dataObject.getFirstRow(entity.getTableName()));
    }

    /** The name of the record that the field's value refers to. */
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // The referred entity's own get is called, so a cached handler answers from its cache; a
        // missing record gives JSON null.
        EntityBeanObject refer = ((PreDefaultEntityHandler) field.getRefEntity().getHandlerInstance()).get(((Number) value).longValue());
        return refer == null ? JSONObject.NULL : refer.opt("name");
    }

    /** The record's id, name and (for a status) internal name, or null. */
    public EntityBeanObject getPartialData(Long id) throws Exception {
        // Reads through get(Long), so no navigation applies.
        EntityBeanObject bean = get(id);
        if (bean == null) {
            return null;
        }
        EntityBeanObject partial = new EntityBeanObject();
        for (String key : new String[]{"id", "name", "internal_name"}) {
            // putOpt skips keys the record lacks, e.g. an entity without internal_name gives {id,
            // name}.
            partial.putOpt(key, bean.opt(key));
        }
        return partial;
    }

    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
        JSONArray partialData = new JSONArray();
        for (Object id : valArr) {
            // Each value must be a Long; ids without a record are dropped, so the array can be
            // shorter than the input.
            EntityBeanObject partial = getPartialData((Long) id);
            if (partial != null) {
                partialData.put(partial);
            }
        }
        return partialData;
    }

    /** The records of the navigation; search_fields match as case-insensitive substrings, sorted by the sort fields, then by id. */
    private DataObject getRecords(APIRequest apiRequest, Criteria criteria, boolean paged) throws Exception {
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        String table = entity.getTableName();
        SelectQuery query = getSelectQuery(apiRequest.navigationInfo);
        // Both hooks run before the merge below, so columns and scoping criteria added to the
        // query are kept.
        addSelectColumnsToSelectQuery(query, listInfo);
        applyScopingRulesForSelectQuery(query, apiRequest);
        // The query's own criteria (parent and scoping) are merged with the caller's, e.g. the
        // live-only filter of allowedValues.
        criteria = APIFrameworkUtil.mergeCriteria(query.getCriteria(), criteria);
        for (String fieldName : listInfo.searchFields.keySet()) {
            // Each search field adds its own LIKE criteria, e.g. {name: "log"} matches names
            // containing log; column() refuses unknown and reference fields with 4001.
            criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn(table, column(fieldName)), "%" + listInfo.searchFields.get(fieldName) + "%", QueryConstants.LIKE, false));
        }
        query.setCriteria(criteria);
        handleSortField(listInfo, query);
        // The id sort comes last, giving rows with equal sort values a fixed order across pages;
        // it follows the list's ascending flag.
        query.addSortColumn(new SortColumn(Column.getColumn(table, entity.getIdentifierField().getColumnName()), listInfo.ascending));
        if (paged) {
            // One row beyond rowCount is read so list can tell whether more exist, e.g. startIndex
            // 1 and rowCount 10 read up to 11 rows.
            query.setRange(new Range(listInfo.startIndex, listInfo.rowCount + 1));
        }
        return DataAccessUtil.getInstance().get(query);
    }

    /** Up to max records of the DataObject as JSON, with only the fields given (null: all). */
    private JSONArray toBeans(APIRequest apiRequest, DataObject records, int max, List<String> fields) throws Exception {
        JSONArray beans = new JSONArray();
        // The loop stops at max, which drops the extra paging row; each row gets its own
        // DataObject so convertToJSON sees one record at a time.
        for (Iterator rows = records.getRows(entity.getTableName()); rows.hasNext() && beans.length() < max; ) {
            DataObject record = new WritableDataObject();
            record.addRow((Row) rows.next());
            EntityBeanObject bean = convertToJSON(apiRequest, record);
            if (fields != null) {
                // keySet is backed by the bean, so retainAll removes every field not asked for in
                // place.
                bean.keySet().retainAll(fields);
            }
            beans.put(bean);
        }
        return beans;
    }

    /** The entity's records; those of the parent record only, for a nested path. */
    private SelectQuery getSelectQuery(NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
        if (navigationInfo != null) {
            // Without navigation the query has no criteria yet; with it, only the parent record's
            // children are selected.
            query.setCriteria(getCriteriaForRelationship(query, navigationInfo.getParentEntity(), navigationInfo.getParentId(), navigationInfo.getRefField()));
        }
        return query;
    }

    /** The records that the parent record's field refers to: through the field's link table, or by the column of this entity's table that refers to the parent. */
    protected Criteria getCriteriaForRelationship(SelectQuery query, Entity referringEntity, Long referringEntityId, Field referringField) throws Exception {
        String table = entity.getTableName();
        // A field kept in a link table is joined on this entity's id column equal to the field's
        // column; a field of this table needs no join.
        if (!referringField.getTableName().equalsIgnoreCase(table)) {
            query.addJoin(new Join(table, referringField.getTableName(), new String[]{entity.getIdentifierField().getColumnName()}, new String[]{referringField.getColumnName()}, Join.INNER_JOIN));
        }
        // The parent entity's handler names the column, since the column points at the parent.
        String referringColumn = ((PreDefaultEntityHandler) referringEntity.getHandlerInstance()).getReferringColumnName(referringField);
        // E.g. parent id 5 gives a criteria of that column equal to 5 in the field's table.
        return new Criteria(Column.getColumn(referringField.getTableName(), referringColumn), referringEntityId, QueryConstants.EQUAL);
    }

    /**
     * All columns of one record by id, without navigation; getEntityDO runs it.
     */
    protected SelectQuery getSelectQueryForEntityGet(Long id) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
        query.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
        query.setCriteria(idCriteria(id));
        return query;
    }

    private Criteria idCriteria(Long id) {
        return new Criteria(Column.getColumn(entity.getTableName(), entity.getIdentifierField().getColumnName()), id, QueryConstants.EQUAL);
    }

    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo listInfo) throws Exception {
        // Hook; by default every column of this entity's table.
        query.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
    }

    /** Sorts by the list's sort fields ([{field, sort_order}]), then by its sort_field. */
    protected void handleSortField(ListInfo listInfo, SelectQuery query) throws Exception {
        // A missing sort list counts as empty.
        JSONArray sortFields = listInfo.getSortFields() == null ? new JSONArray() : listInfo.getSortFields();
        for (int i = 0; i < sortFields.length(); i++) {
            JSONObject sortField = sortFields.getJSONObject(i);
            // Any sort_order other than desc, a missing one included, sorts ascending.
            query.addSortColumn(new SortColumn(Column.getColumn(entity.getTableName(), column(sortField.getString("field"))), !"desc".equalsIgnoreCase(sortField.optString("sort_order"))));
        }
        if (listInfo.getSortField() != null) {
            // sort_field is added after the sort list, so it only orders rows that the list leaves
            // equal.
            query.addSortColumn(new SortColumn(Column.getColumn(entity.getTableName(), column(listInfo.getSortField())), listInfo.ascending));
        }
    }

    /** One page of the records. */
    private void list(APIRequest apiRequest) throws Exception {
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        DataObject records = getRecords(apiRequest, null, true);
        // toBeans stops at rowCount, so the extra paging row never reaches the data.
        JSONArray beans = toBeans(apiRequest, records, listInfo.rowCount, listInfo.getFieldsRequired());
        apiRequest.response.setData(beans);
        apiRequest.response.setListInfo(new JSONObject().put("start_index", listInfo.startIndex).put("row_count", beans.length())
                .put("has_more_rows", records.size(entity.getTableName()) > listInfo.rowCount));
        // No id and no record are passed, so the list's links are the custom operations alone.
        apiRequest.response.setLinks(getLinks(null, apiRequest, null, true, null));
    }

    /**
     * Maps an API field name to its column for search and sort; unknown names and reference fields
     * both give 4001.
     */
    private String column(String fieldName) throws SDPAPIException {
        Field field = entity.getFieldByName(fieldName);
        if (field == null || field.getRefEntity() != null) {
            throw new SDPAPIException("sdp.api.error.field.unknown", 4001);
        }
        return field.getColumnName();
    }

    /** Adds the input's record, or each record of a bulk input; a failed one goes to the messages. */
    public void add(APIRequest apiRequest) {
        Object[] records = apiRequest.inputData.getBeanObjectArrayInInput();
        JSONArray added = new JSONArray();
        // A bulk input gives an array of records; otherwise the single current record is added, so
        // the loop runs at least once.
        for (Object record : records != null ? records : new Object[]{apiRequest.inputData.getCurrentBeanObject()}) {
            // Each record becomes the current one because convertToDO and fillRow read the current
            // record.
            apiRequest.inputData.setCurrentBeanObject((EntityBeanObject) record);
            NavigationInfo navigationInfo = apiRequest.navigationInfo;
            try {
                // modifyNavigationInfo may give each record its own navigation; finally restores
                // the call's navigation so the next record starts from the same one.
                apiRequest.navigationInfo = modifyNavigationInfo(null, navigationInfo);
                DataObject dataObject = convertToDO(apiRequest);
                DataAccessUtil.getInstance().add(dataObject);
                // The new id is read from the row after the add, then used to re-read the record.
                Long id = dataObject.getFirstRow(entity.getTableName()).getLong(entity.getIdentifierField().getColumnName());
                // The answer is re-read from the database, so it shows stored values rather than
                // the input.
                EntityBeanObject bean = convertToJSON(apiRequest, getEntityDO(id));
                saveHistory(apiRequest, "add", id, dataObject, null, null, bean);
                added.put(bean);
            } catch (Exception e) {
                // A failing record is reported and the loop goes on with the next one; nothing is
                // thrown to the caller.
                handleError(apiRequest, failure(e));
            } finally {
                apiRequest.navigationInfo = navigationInfo;
            }
        }
        // A bulk input answers with the array of added records; a single input with its bean, or
        // null when it failed, as opt(0) of an empty array gives null.
        apiRequest.response.setData(records != null ? added : added.opt(0));
    }

    /** Edits the record of the call with the input's record. */
    public void edit(APIRequest apiRequest) {
        try {
            // Read without navigation, unlike the check in runRequest.
            EntityBeanObject oldBean = get(apiRequest.entityId);
            if (oldBean == null) {
                throw new SDPAPIException("sdp.api.error.record.notfound", 4007);
            }
            DataObject dataObject = getEntityDO(apiRequest.entityId);
            // The DataObject is cloned before it changes, so the history gets the old rows.
            DataObject oldDataObject = (DataObject) dataObject.clone();
            updateDOForEdit(apiRequest, dataObject);
            DataAccessUtil.getInstance().update(dataObject);
            // Re-read after the write, so the answer and the history show what was stored.
            EntityBeanObject newBean = convertToJSON(apiRequest, getEntityDO(apiRequest.entityId));
            saveHistory(apiRequest, "edit", apiRequest.entityId, dataObject, oldDataObject, oldBean, newBean);
            apiRequest.response.setData(newBean);
        } catch (Exception e) {
            // Errors do not propagate; they become messages and the data stays unset, which
            // importRecords checks.
            handleError(apiRequest, failure(e));
        }
    }

    /**
     * API errors pass through as they are; any other exception is logged and replaced by 4004, so
     * its text stays out of the response.
     */
    private SDPAPIException failure(Exception e) {
        if (e instanceof SDPAPIException) {
            return (SDPAPIException) e;
        }
        LOGGER.log(Level.SEVERE, "Writing a record of " + entity.getName() + " failed", e);
        return new SDPAPIException("sdp.api.error.internal", 4004);
    }

    private void delete(APIRequest apiRequest, EntityBeanObject oldBean) throws Exception {
        // Reloaded by the call's id without navigation and handed to handleDelete.
        DataObject dataObject = getEntityDO(apiRequest.entityId);
        handleDelete(dataObject, apiRequest, oldBean);
        // The history is written after the delete, with the loaded DataObject as old data and no
        // new data.
        if (isHistoryToBeCapturedForDelete()) {
            saveHistory(apiRequest, "delete", apiRequest.entityId, null, dataObject, oldBean, null);
        }
        EntityMessages messages = new EntityMessages();
        messages.addLocalizedSuccessMessage("sdp.api.success.deleted");
        apiRequest.response.addMessages(messages);
    }

    /**
     * Every column of this entity's table for one record; other tables are not read.
     */
    public DataObject getEntityDO(Long id) throws Exception {
        return DataAccessUtil.getInstance().get(getSelectQueryForEntityGet(id));
    }

    /** Adds the rows of the record's fields kept in other tables. */
    protected void fillDOForCollectionFields(DataObject dataObject, Long id) throws Exception {
        // Only reference fields kept in other tables have rows there; their rows are appended to
        // the given DataObject.
        for (Field field : EntityFields.getRefEntityFields(entity)) {
            if (!field.getTableName().equalsIgnoreCase(entity.getTableName())) {
                // The link table's column holding this record's id comes from
                // getReferringColumnName, e.g. id 5 selects the link rows whose column is 5.
                DataObject links = DataAccessUtil.getInstance().get(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), getReferringColumnName(field)), id, QueryConstants.EQUAL));
                for (Iterator rows = links.getRows(field.getTableName()); rows.hasNext(); ) {
                    dataObject.addRow((Row) rows.next());
                }
            }
        }
    }

    /** The new record's row from the input's record; under a parent record, its column referring to the parent. */
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        Row row = new Row(entity.getTableName());
        fillRow(row, apiRequest.inputData.getCurrentBeanObject(), apiRequest);
        for (Field field : entity.getFields()) {
            // A default_caller field gets the calling user's id only when the input left it empty.
            if (field.isDefaultCaller() && row.get(field.getColumnName()) == null) {
                row.set(field.getColumnName(), apiRequest.userId);
            }
        }
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        // When the parent's field lives in this table, the new row's column pointing at the parent
        // is set to the parent id, e.g. 5; a link-table field sets nothing here.
        if (navigationInfo != null && navigationInfo.getRefField().getTableName().equalsIgnoreCase(entity.getTableName())) {
            row.set(((PreDefaultEntityHandler) navigationInfo.getParentEntity().getHandlerInstance()).getReferringColumnName(navigationInfo.getRefField()), navigationInfo.getParentId());
        }
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        return dataObject;
    }

    protected void updateDOForEdit(APIRequest apiRequest, DataObject dataObject) throws Exception {
        Row row = dataObject.getFirstRow(entity.getTableName());
        // Only the fields present in the input are set; all other columns keep their stored
        // values.
        fillRow(row, apiRequest.inputData.getCurrentBeanObject(), apiRequest);
        dataObject.updateRow(row);
    }

    /**
     * Copies the record's fields of this entity's table into the row: a reference given as {id} or
     * {name} is checked by the referred entity's handler, an encrypted field is stored encrypted.
     */
    private void fillRow(Row row, JSONObject input, APIRequest apiRequest) throws Exception {
        for (String fieldName : input.keySet()) {
            Field field = entity.getFieldByName(fieldName);
            // id, unknown names and link-table fields are skipped without an error.
            if ("id".equals(fieldName) || field == null || !field.getTableName().equalsIgnoreCase(entity.getTableName())) {
                continue;
            }
            // JSON null, like a missing value, is stored as a null column.
            Object value = input.isNull(fieldName) ? null : input.get(fieldName);
            if (value != null && field.getRefEntity() != null) {
                // The value stored now is passed on so the referred handler accepts it even when
                // it is no longer an allowed one.
                Object current = getCurrentValueInDb(field.getRefEntity(), field, apiRequest.entityId, apiRequest);
                // getJSONObject needs the reference as an object such as {id: 7}; a bare number
                // there throws.
                value = ((DefaultEntityHandler) field.getRefEntity().getHandlerInstance()).checkAllowedValueAndGetID(entity, field, apiRequest.entityId, input.getJSONObject(fieldName), current == null ? null : ((Number) current).longValue());
            } else if (value != null && field.isEncrypted()) {
                // The value's string form is encrypted, so numbers and booleans are stored as
                // encrypted text.
                value = CryptoUtil.encrypt(value.toString());
            }
            row.set(field.getColumnName(), value);
        }
    }

    /** The value stored in the field of record refEntityId of this entity, or null. */
    protected Object getCurrentValueInDb(Entity referEntity, Field referringField, Long refEntityId, APIRequest apiRequest) throws Exception {
        // An add has no id and gives null; otherwise the column is read from this entity's table
        // for the given id.
        if (refEntityId == null) {
            return null;
        }
        Row row = getEntityDO(refEntityId).getRow(entity.getTableName());
        return row == null ? null : row.get(referringField.getColumnName());
    }

    /** The id of this entity's record that the value ({id} or {name}) names among the allowed ones; the value stored already passes. */
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        if (thisEntityJSON == null) {
            return null;
        }
        // A missing or JSON null id gives null, which leaves the name to decide.
        Long id = thisEntityJSON.isNull("id") ? null : thisEntityJSON.optLong("id");
        // The value already stored is accepted without a query, e.g. stored 7 and input {id: 7}
        // return 7.
        if (id != null && id.equals(currentValueInDB)) {
            return id;
        }
        // Hook criteria, null by default, which leaves every record of the table allowed.
        Criteria criteria = getBaseCriteriaForAllowedValues(null, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, new ArrayList<>(), APIContext.getAPIRequest());
        Field nameField = entity.getFieldByName("name");
        // With no id and no name field there is nothing to look up, so the field is reported with
        // 4001.
        if (id == null && nameField == null) {
            throw new SDPAPIException(4001, referringField.getName());
        }
        // The id wins when both are given; otherwise the name must match exactly.
        Criteria value = id != null ? idCriteria(id) : new Criteria(Column.getColumn(entity.getTableName(), nameField.getColumnName()), thisEntityJSON.optString("name"), QueryConstants.EQUAL);
        DataObject found = DataAccessUtil.getInstance().get(entity.getTableName(), APIFrameworkUtil.mergeCriteria(criteria, value));
        // Nothing found within the allowed criteria is refused with 4001 and the field's name.
        if (!found.containsTable(entity.getTableName())) {
            throw new SDPAPIException(4001, referringField.getName());
        }
        // A name matching several records gives the first row's id.
        return found.getFirstRow(entity.getTableName()).getLong(entity.getIdentifierField().getColumnName());
    }

    /** The records that the values name, each checked as checkAllowedValueAndGetID does. */
    public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < thisEntityJSONArray.length(); i++) {
            JSONObject value = thisEntityJSONArray.getJSONObject(i);
            // An id counts as stored only when it is among the current values, so each element is
            // checked on its own.
            Long current = currentValuesInDB != null && !value.isNull("id") && currentValuesInDB.contains(value.getLong("id")) ? value.getLong("id") : null;
            // Each resolved id is answered as its partial data, id, name and internal name where
            // present.
            result.put(getPartialData(checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, value, current)));
        }
        return result;
    }

    /** The criteria that the allowed values of the referring field must meet; none beyond the given by default. */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // Returns the given criteria unchanged; called with null it adds no restriction.
        return crit;
    }

    /** Added fields keep their options by table and column name, not by the new flow's field id. */
    boolean isNewUDFFlow() {
        return false;
    }

    /**
     * The fields kept in each allowed value; subclasses may return more.
     */
    protected String[] getFieldsForAllowedValues() {
        return new String[]{"id", "name"};
    }

    /** The live records that the parent record's field may take, with the fields for allowed values. */
    private APIResult allowedValues(APIRequest apiRequest) throws Exception {
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        // Under a parent the field's name is recorded, else the entity's name.
        apiRequest.inputData.listInfoObj.setAllowedValuesInfo(navigationInfo == null ? entity.getName() : navigationInfo.getRefField().getName());
        // Without a parent the hook is not asked, so a plain call lists all live records.
        Criteria criteria = navigationInfo == null ? null : getBaseCriteriaForAllowedValues(null, navigationInfo.getParentEntity(), navigationInfo.getRefField(), navigationInfo.getParentId(), null, null, new ArrayList<>(), apiRequest);
        if (entity.getFieldByName("deleted") != null) {
            // Soft-deleted records are left out when the entity has a deleted field.
            criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn(entity.getTableName(), entity.getFieldByName("deleted").getColumnName()), Boolean.FALSE, QueryConstants.EQUAL));
        }
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        apiRequest.response = new EntityOrRelationshipResponse(entity.getPath());
        // The read is paged with one extra row and toBeans trims it, but no list info is set here.
        apiRequest.response.setData(toBeans(apiRequest, getRecords(apiRequest, criteria, true), listInfo.rowCount, Arrays.asList(getFieldsForAllowedValues())));
        return new APIResult(apiRequest.response);
    }

    /** The input's records ({"<entity path>": [...]}): one with an id is edited, the others are added; the call keeps its input. */
    private APIResult importRecords(APIRequest apiRequest) throws Exception {
        // The import flag is set before any edit or add runs.
        apiRequest.requestPolicy.isImport = true;
        apiRequest.response = new EntityOrRelationshipResponse(entity.getPath(), true);
        InputData input = apiRequest.inputData;
        JSONArray newRecords = new JSONArray();
        JSONArray result = new JSONArray();
        try {
            for (Object record : input.getInputJSON().optJSONArray(entity.getPath(), new JSONArray())) {
                JSONObject json = (JSONObject) record;
                // isNull is true for a missing id too, so records without an id are collected for
                // one add.
                if (json.isNull("id")) {
                    newRecords.put(json);
                    continue;
                }
                // edit reads the id and the input from the request, so both are replaced for each
                // record.
                apiRequest.entityId = json.getLong("id");
                apiRequest.inputData = new InputData(new JSONObject().put(entity.getName(), json), entity, apiRequest.entityId);
                // Data is cleared first: a failed edit only adds messages, which keeps its result
                // apart from the previous record's.
                apiRequest.response.setData(null);
                edit(apiRequest);
                if (apiRequest.response.getData() != null) {
                    result.put(apiRequest.response.getData());
                }
            }
            // The id is cleared before the add, so getCurrentValueInDb finds no stored values for
            // new records.
            apiRequest.entityId = null;
            if (!newRecords.isEmpty()) {
                // The new records are wrapped under the entity's path and added in a single add
                // call.
                apiRequest.inputData = new InputData(new JSONObject().put(entity.getPath(), newRecords), entity, null);
                add(apiRequest);
                ((JSONArray) apiRequest.response.getData()).forEach(result::put);
            }
        } finally {
            // The original input is restored even when a step throws.
            apiRequest.inputData = input;
        }
        // Edited records come first, then added ones, each group in input order.
        apiRequest.response.setData(result);
        return new APIResult(apiRequest.response);
    }

    /** The records as an .xls file named by export.title, the fields required as columns, with a header row unless export.no_header. */
    private APIResult export(APIRequest apiRequest) throws Exception {
        // Settings sit under the key export; a missing object leaves the defaults.
        JSONObject settings = apiRequest.inputData.getInputJSON().optJSONObject("export", new JSONObject());
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        // The read is unpaged and keeps every field, so the column choice below decides what is
        // written.
        JSONArray records = toBeans(apiRequest, getRecords(apiRequest, null, false), Integer.MAX_VALUE, null);
        // Without fields_required, every non-reference field is used in the entity's order.
        List<String> fields = listInfo.getFieldsRequired() != null ? listInfo.getFieldsRequired()
                : entity.getFields().stream().filter(field -> field.getRefEntity() == null).map(Field::getName).collect(Collectors.toList());
        File file = File.createTempFile("export", ".xls");
        try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            int rowIndex = 0;
            // The header takes row 0 unless no_header is set, in which case data starts at row 0.
            if (!settings.optBoolean("no_header")) {
                org.apache.poi.ss.usermodel.Row header = sheet.createRow(rowIndex++);
                for (int i = 0; i < fields.size(); i++) {
                    header.createCell(i).setCellValue(fields.get(i));
                }
            }
            for (int r = 0; r < records.length(); r++) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(rowIndex++);
                for (int i = 0; i < fields.size(); i++) {
                    Object value = records.getJSONObject(r).opt(fields.get(i));
                    // Numbers become numeric cells; null and JSON null leave the cell empty;
                    // anything else, such as a datetime object, is written as its text.
                    if (value instanceof Number) {
                        row.createCell(i).setCellValue(((Number) value).doubleValue());
                    } else if (value != null && value != JSONObject.NULL) {
                        row.createCell(i).setCellValue(value.toString());
                    }
                }
            }
            workbook.write(out);
        }
        FileResponse response = new FileResponse(entity.getName());
        response.setFilePath(file.getAbsolutePath());
        // E.g. no title and path system_logs give system_logs.xls.
        response.setFileName(settings.optString("title", entity.getPath()) + ".xls");
        response.setContentType("application/vnd.ms-excel");
        response.setToDelete(true);
        return new APIResult(response);
    }

    /** Whether deleting a record writes the audit history. */
    protected boolean isHistoryToBeCapturedForDelete() {
        return true;
    }

    /** Writes the operation and its field changes to the audit history, for entities that list history. */
    private void saveHistory(APIRequest apiRequest, String operation, Long id, DataObject newDataObject, DataObject oldDataObject, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Without history among the operations nothing is written, even when
        // isHistoryToBeCapturedForDelete is true.
        if (!entity.getOperations().has("history")) {
            return;
        }
        // For an add or a delete the diff list is empty, but the entry with its operation is still
        // written.
        List<FieldDiff> diffs = addHistoryForOperation(id, operation, null, newDataObject, oldDataObject, apiRequest.navigationInfo, oldBean, newBean);
        HashMap<String, Object> details = new HashMap<>();
        details.put("module", entity.getName());
        details.put("entityId", id);
        details.put("operation", operation);
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(diffs, null, details);
    }

    /** The fields whose values differ between the old and the new record; none for an add or a delete. */
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newDataObject, DataObject oldDataObject, NavigationInfo navigationInfo, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> diffs = new ArrayList<>();
        if (oldBean == null || newBean == null) {
            return diffs;
        }
        for (Field field : entity.getFields()) {
            Object oldValue = historyValue(oldBean.opt(field.getName()));
            Object newValue = historyValue(newBean.opt(field.getName()));
            // Fields are compared after historyValue, so references are compared by name only.
            if (SDPAPIUtil.valueDiffers(oldValue, newValue)) {
                diffs.add(new FieldDiff(field.getName(), oldValue, newValue));
            }
        }
        return diffs;
    }

    /** A reference by its name, no value as null. */
    private static Object historyValue(Object value) {
        // E.g. {id: 3, name: "High"} gives "High", and JSON null gives null.
        return value instanceof JSONObject ? ((JSONObject) value).opt("name") : value == JSONObject.NULL ? null : value;
    }

    /** The audit history of the entity, or of the record of the call, newest first, each with its field changes. */
    private APIResult history(APIRequest apiRequest) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AdminAuditHistory"));
        // A left join keeps entries that have no diff rows.
        query.addJoin(new Join("AdminAuditHistory", "AdminAuditHistoryDiff", new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), entity.getName(), QueryConstants.EQUAL);
        if (apiRequest.entityId != null) {
            // With an id in the call, only that record's history is listed.
            criteria = criteria.and(new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), apiRequest.entityId, QueryConstants.EQUAL));
        }
        query.setCriteria(APIFrameworkUtil.mergeCriteria(criteria, getHistoryScopeCriteria(apiRequest.navigationInfo)));
        query.addSortColumn(new SortColumn(Column.getColumn("AdminAuditHistory", "OPERATEDTIME"), false));
        // Newest first, with the history id ordering entries of the same time.
        query.addSortColumn(new SortColumn(Column.getColumn("AdminAuditHistory", "HISTORYID"), false));
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        JSONArray history = new JSONArray();
        for (Iterator rows = dataObject.getRows("AdminAuditHistory"); rows.hasNext(); ) {
            Row row = (Row) rows.next();
            // An entry without an operator gives JSON null for operated_by.
            Long operatedBy = row.getLong("OPERATEDBY");
            JSONObject json = new JSONObject().put("id", row.get("HISTORYID")).put("entity_id", row.get("ENTITYID")).put("operation", row.get("OPERATION"))
                    .putOpt("comments", row.get("COMMENTS")).put("operated_time", row.get("OPERATEDTIME"))
                    .put("operated_by", operatedBy == null ? JSONObject.NULL : new JSONObject().put("id", operatedBy).put("name", ServiceDeskUtil.getInstance().getUserName(operatedBy)));
            JSONArray diff = new JSONArray();
            // Diff rows are picked from the DataObject already read, by history id, without
            // another query.
            for (Iterator diffRows = dataObject.getRows("AdminAuditHistoryDiff", new Criteria(Column.getColumn("AdminAuditHistoryDiff", "HISTORYID"), row.get("HISTORYID"), QueryConstants.EQUAL)); diffRows.hasNext(); ) {
                Row diffRow = (Row) diffRows.next();
                // Each diff passes the diff hook, then the whole entry passes
                // transformHistoryJson.
                diff.put(transformHistoryDiffJson(new JSONObject().put("field", new JSONObject().put("name", diffRow.get("COLUMNNAME")))
                        .put("old_value", diffRow.get("OLDVALUE") == null ? JSONObject.NULL : diffRow.get("OLDVALUE"))
                        .put("new_value", diffRow.get("NEWVALUE") == null ? JSONObject.NULL : diffRow.get("NEWVALUE"))));
            }
            history.put(transformHistoryJson(json.put("diff", diff), row));
        }
        // The response is keyed history rather than by the entity.
        apiRequest.response = new EntityOrRelationshipResponse("history");
        apiRequest.response.setData(history);
        return new APIResult(apiRequest.response);
    }

    /** Narrows the history listed; not at all by default. */
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        // Returning null adds no criteria of its own, so the entity and id criteria alone apply.
        return null;
    }

    /** An entry of the history as listed; as read by default. */
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        return historyJson;
    }

    /** A field change of the history, with the field's display name where the entity gives one. */
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        JSONObject fieldJson = histDiff.getJSONObject("field");
        Field field = entity.getFieldByName(fieldJson.getString("name"));
        if (field != null) {
            // putOpt adds nothing when the field has no display name.
            fieldJson.putOpt("display_name", field.getDisplayValue());
        }
        return histDiff;
    }
}
