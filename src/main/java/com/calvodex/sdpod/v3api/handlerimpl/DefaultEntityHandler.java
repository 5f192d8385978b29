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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.FileInfoUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Get, list, add, edit and delete of an entity's records in its table, for the users that hold one
 * of its roles; subclasses add custom operations and their own rules.
 */
public class DefaultEntityHandler implements EntityHandler {

    protected Entity entity;

    public DefaultEntityHandler(Entity entity) {
        this.entity = entity;
    }

    /** Authorizes the call against the record it names, then runs its custom operation or get, list, add, edit or delete. */
    public APIResult processRequest(APIRequest apiRequest) throws Exception {
        EntityBeanObject oldBean = null;
        if (apiRequest.entityId != null) {
            oldBean = get(apiRequest.entityId, apiRequest.navigationInfo);
            if (oldBean == null) {
                throw new SDPAPIException("sdp.api.error.record.notfound", 4007);
            }
        } else if (apiRequest.convenienceOperationName == null && (apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.DELETE)) {
            throw new SDPAPIException("sdp.api.error.id.required", 4001);
        }
        String operationName = apiRequest.convenienceOperationName != null ? apiRequest.convenienceOperationName : apiRequest.operation.name().toLowerCase(Locale.ROOT);
        apiRequest.authInfo = new AuthInfo(operationName);
        if (!isAuthorized(apiRequest.authInfo, entity.getRoles(), oldBean, apiRequest)) {
            throw new SDPAPIException("sdp.api.error.operation.notallowed", 4002);
        }
        if (apiRequest.convenienceOperationName != null) {
            return handleOperation(apiRequest);
        }
        boolean isList = apiRequest.operation == EntityOperation.GET && apiRequest.entityId == null;
        apiRequest.er = new EntityOrRelationshipResponse(isList ? entity.getPath() : entity.getName());
        switch (apiRequest.operation) {
            case GET:
                if (isList) {
                    list(apiRequest);
                } else {
                    apiRequest.er.setData(oldBean);
                    apiRequest.er.setLinks(getLinks(apiRequest.entityId, apiRequest, oldBean, false, null));
                }
                break;
            case ADD:
                add(apiRequest);
                break;
            case UPDATE:
                edit(apiRequest);
                break;
            default:
                delete(apiRequest, oldBean);
        }
        return new APIResult(apiRequest.er);
    }

    /** The user must hold one of the defined roles, when any are defined. */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        for (int i = 0; i < definedRoles.length(); i++) {
            if (ServiceDeskUtil.getInstance().isUserContainsRole(definedRoles.getString(i))) {
                return true;
            }
        }
        return definedRoles.isEmpty();
    }

    /** Custom operations; this entity has none. */
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException("sdp.api.error.operation.unknown", 4007);
    }

    /** Narrows the records a list may show; every record by default. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
    }

    /** Removes what the record holds beside its row; nothing by default. */
    protected void handleDelete(DataObject dataObject, APIRequest apiRequest, EntityBeanObject oldBean) throws Exception {
    }

    /** The operations of the entity that this user may run, as links; delete and update only for a record. */
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        JSONArray links = new JSONArray();
        JSONObject operations = entity.getOperations();
        for (String operation : operations.keySet()) {
            boolean isCustom = !"delete".equals(operation) && !"update".equals(operation);
            if ((isCustom || eid != null) && isAuthorized(new AuthInfo(operation), entity.getRoles(), eob, apiRequest)) {
                String href = "/api/v3/" + entity.getPath() + (isCustom ? "/_" + operation : "/" + eid);
                links.put(new JSONObject().put("name", operation).put("href", href).put("method", operations.getString(operation)));
            }
        }
        return links;
    }

    protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception {
        FileInfoUtil.getInstance().markAssociatedFilesAsDeleted(id, entity);
    }

    /** The record, reached through the parent records of the navigation, or null. */
    public EntityBeanObject get(Long id, NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = getSelectQuery(navigationInfo);
        Criteria idCriteria = new Criteria(Column.getColumn(entity.getTableName(), entity.getIdentifierField().getColumnName()), id, QueryConstants.EQUAL);
        query.setCriteria(query.getCriteria() == null ? idCriteria : query.getCriteria().and(idCriteria));
        Row row = DataAccessUtil.getInstance().get(query).getRow(entity.getTableName());
        return row == null ? null : convertToJSON(row);
    }

    /**
     * The record's plain fields, null values as JSON null and times (type datetime) as
     * {"value","display_value"}, and its references kept in its own table as {"id","name"}.
     */
    public EntityBeanObject convertToJSON(Row row) throws Exception {
        EntityBeanObject bean = new EntityBeanObject();
        for (Field field : entity.getFields()) {
            Object value = row.get(field.getColumnName());
            if (value != null && "datetime".equals(field.getType())) {
                bean.put(field.getName(), new JSONObject().put("value", value).put("display_value", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) value, null)));
            } else if (field.getRefEntity() == null) {
                bean.put(field.getName(), value == null ? JSONObject.NULL : value);
            } else if (field.getTableName().equals(entity.getTableName())) {
                bean.put(field.getName(), value == null ? JSONObject.NULL : new JSONObject().put("id", value).put("name", getNameForReferEntity(value, field)));
            }
        }
        return bean;
    }

    /** The name of the referred record. */
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        EntityBeanObject referred = ((DefaultEntityHandler) field.getRefEntity().getHandlerInstance()).get((Long) value, null);
        return referred == null ? null : referred.opt("name");
    }

    /** The entity's records; those of the parent record only, for a nested path. */
    private SelectQuery getSelectQuery(NavigationInfo navigationInfo) throws Exception {
        String table = entity.getTableName();
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        if (navigationInfo != null) {
            Field refField = navigationInfo.getRefField();
            query.addJoin(new Join(table, refField.getTableName(), new String[]{entity.getIdentifierField().getColumnName()}, new String[]{refField.getColumnName()}, Join.INNER_JOIN));
            String referringColumn = SDPMetaDataUtil.getReferringColumnName(navigationInfo.getParentEntity().getTableName(), refField.getTableName(), entity);
            query.setCriteria(new Criteria(Column.getColumn(refField.getTableName(), referringColumn), navigationInfo.getParentId(), QueryConstants.EQUAL));
        }
        return query;
    }

    /** One page of the records: search_fields match as case-insensitive substrings, sorted by sort_field, then by id. */
    private void list(APIRequest apiRequest) throws Exception {
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        String table = entity.getTableName();
        SelectQuery query = getSelectQuery(apiRequest.navigationInfo);
        applyScopingRulesForSelectQuery(query, apiRequest);
        Criteria criteria = query.getCriteria();
        for (String fieldName : listInfo.searchFields.keySet()) {
            Criteria search = new Criteria(Column.getColumn(table, column(fieldName)), "%" + listInfo.searchFields.get(fieldName) + "%", QueryConstants.LIKE, false);
            criteria = criteria == null ? search : criteria.and(search);
        }
        query.setCriteria(criteria);
        if (listInfo.sortField != null) {
            query.addSortColumn(new SortColumn(Column.getColumn(table, column(listInfo.sortField)), listInfo.ascending));
        }
        query.addSortColumn(new SortColumn(Column.getColumn(table, entity.getIdentifierField().getColumnName()), listInfo.ascending));
        query.setRange(new Range(listInfo.startIndex, listInfo.rowCount + 1));
        DataObject records = DataAccessUtil.getInstance().get(query);
        JSONArray beans = new JSONArray();
        for (Iterator rows = records.getRows(table); rows.hasNext() && beans.length() < listInfo.rowCount; ) {
            beans.put(convertToJSON((Row) rows.next()));
        }
        apiRequest.er.setData(beans);
        apiRequest.er.setListInfo(new JSONObject().put("start_index", listInfo.startIndex).put("row_count", beans.length())
                .put("has_more_rows", records.size(table) > listInfo.rowCount));
        apiRequest.er.setLinks(getLinks(null, apiRequest, null, true, null));
    }

    private String column(String fieldName) throws SDPAPIException {
        Field field = entity.getFieldByName(fieldName);
        if (field == null || field.getRefEntity() != null) {
            throw new SDPAPIException("sdp.api.error.field.unknown", 4001);
        }
        return field.getColumnName();
    }

    private void add(APIRequest apiRequest) throws Exception {
        DataObject dataObject = new WritableDataObject();
        Row row = new Row(entity.getTableName());
        fillRow(row, apiRequest);
        dataObject.addRow(row);
        DataAccessUtil.getInstance().update(dataObject);
        apiRequest.er.setData(convertToJSON(row));
    }

    private void edit(APIRequest apiRequest) throws Exception {
        DataObject dataObject = getEntityDO(apiRequest.entityId);
        Row row = dataObject.getFirstRow(entity.getTableName());
        fillRow(row, apiRequest);
        dataObject.updateRow(row);
        DataAccessUtil.getInstance().update(dataObject);
        apiRequest.er.setData(convertToJSON(row));
    }

    private void delete(APIRequest apiRequest, EntityBeanObject oldBean) throws Exception {
        DataObject dataObject = getEntityDO(apiRequest.entityId);
        handleDelete(dataObject, apiRequest, oldBean);
        markAssociatedFilesAsDeleted(apiRequest.entityId, entity);
        dataObject.deleteRow(dataObject.getFirstRow(entity.getTableName()));
        DataAccessUtil.getInstance().update(dataObject);
        EntityMessages messages = new EntityMessages();
        messages.addLocalizedSuccessMessage("sdp.api.success.deleted");
        apiRequest.er.addMessages(messages);
    }

    protected DataObject getEntityDO(Long id) throws Exception {
        SelectQuery query = getSelectQuery(null);
        query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdentifierField().getColumnName()), id, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(query);
    }

    /** Copies the plain fields of the input's record ({"<entity>": {field: value}}) into the row. */
    private void fillRow(Row row, APIRequest apiRequest) throws Exception {
        JSONObject input = apiRequest.inputData.getInputJSON().optJSONObject(entity.getName(), new JSONObject());
        for (String fieldName : input.keySet()) {
            if (!"id".equals(fieldName)) {
                row.set(column(fieldName), input.isNull(fieldName) ? null : input.get(fieldName));
            }
        }
    }
}
