/*
 * Handles the option values of selectable custom (UDF) fields through the generic entity API:
 * authorising against the parent field, listing, adding, editing, deleting, reordering, importing
 * and exporting options. Every query targets the table of the entity's identifier field, where
 * options are keyed by PickListID, tied to a field through FIELD_ID and ordered by VALUE_INDEX.
 * isAuthorized stores the parent field bean on the auth info, and the import operation stores it
 * in a thread-local slot "udf_field_<id>"; convertToDO and updateDOForEdit read whichever of the
 * two the request path filled. During bulk adds a transient "option_index" counter goes up by one
 * in modifyNavigationInfo for each entry and back down in handleError when an entry fails, and
 * convertToDO writes it as the new option's index.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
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
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entity handler for option entities; most overrides run the superclass logic and then add
 * option-specific checks, columns or index bookkeeping around it.
 */
public class OptionHandler extends DefaultEntityHandler {

    /**
     * Table name of the identifier field, fixed at construction; every select, update and criteria
     * built here names its columns against this table.
     */
    private final String identifierFieldTable;

    private static final Logger LOGGER = Logger.getLogger(OptionHandler.class.getName());

    public OptionHandler(Entity entity) {
        super(entity);
        this.identifierFieldTable = entity.getIdentifierField().getTableName();
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // These checks apply only when the option is reached under a udf_field parent with an id.
        // A retired field allows only GET, the field must be of a selectable type without a
        // reference_entity, and an existing option flagged deleted is rejected unless the request
        // entity is media; each of these failures raises 4007.
        if(info.parentInfo != null && info.parentInfo.getParentEntity().equals(Entity.getByName("udf_field")) && info.parentInfo.getParentId() != null) {
            EntityBeanObject fieldObj = null;
            fieldObj = AdditionalFieldUtil.getUdfFieldBean(apiRequest,info.parentInfo.getParentId());
            if(fieldObj.getEntityBeanObject("status").getString("internal_name").equals("retired") && !EntityOperation.GET.equals(apiRequest.operation)){
                throw new SDPAPIException(4007);
            }
            CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldObj.getString("field_type"));
            if(!fieldType.isSelectable() || !fieldObj.isNull("reference_entity") || (apiRequest.entityId != null && eob.optBoolean("deleted") && !apiRequest.entity.equals(Entity.getByName("media")))){
                throw new SDPAPIException(4007);
            }
            // The bean cached here is what convertToDO and updateDOForEdit read back in the
            // non-import flow, so this method has to run before those.
            info.parentInfo.setParentBean(fieldObj);//from here we can cache the udfbean
            String category = fieldObj.getEntityBeanObject("category").getString("name");
            if(!AdditionalFieldUtil.isModuleEnabled(category)) {
                throw new SDPAPIException(7001);
            }
            // Category-specific option authorisation runs only after the module-enabled check,
            // which raises 7001 when the category's module is off.
            AdditionalFieldUtil.getCategoryInstance(category).optionsAuthorization(info, eob, apiRequest);
        }
        // Allowed-value lookups are refused with 4007 for a dynamic field whose status is anything
        // other than "published".
        if(apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("allowed_values")) {
            Field field = apiRequest.navigationInfo.getRefField();
            if(field.isDynamicField() && !((DynamicField) field).getStatus().equals("published")) {
                LOGGER.log(Level.INFO, ":::::::::::::::::: ALLOWED VALUES FOR SUSPENDED FIELDS ARE NOT SUPPORTED :::::::::::::::::::");
                throw new SDPAPIException(4007);
            }
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    /**
     * Returns null without querying when the referring field has no reference entity, so there is
     * no stored value to compare against.
     */
    @Override
    protected Object getCurrentValueInDb(Entity referEntity, Field referringField, Long refEntityId, APIRequest apiRequest) throws Exception {
        if(referringField.getRefEntity() == null){
            return null;
        }
        return super.getCurrentValueInDb(referEntity, referringField, refEntityId, apiRequest);
    }

    /**
     * A dynamic-field parent id is swapped for its parent UDF column id and the original ref field
     * is kept. Otherwise, during a bulk add that has already started the "option_index" counter,
     * the counter is advanced by one for the next entry; handleError reverses this step when that
     * entry fails.
     */
    @Override
    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo navigationInfo) throws Exception {
        if(navigationInfo != null) {
            Long parentId = AdditionalFieldUtil.getParentUDFColumnId(navigationInfo.getParentId()); //"parentId" here is the Dynamic field id
            if(parentId != null) { //For Dynamic field(UDF), parentId will not be null, ColumnAlias corresponding to the Dynamic field
                return new NavigationInfo(navigationInfo.getParentEntity(), parentId, navigationInfo.getRefField(), null);
            }
            final APIRequest apiRequest = APIContext.getAPIRequest();
            if (apiRequest.isBulkOperation() && apiRequest.operation == EntityOperation.ADD && apiRequest.getTransientValue("option_index") != null) {
                apiRequest.setTransientValue("option_index", ((Integer) apiRequest.getTransientValue("option_index")).intValue() + 1);
            }
        }
        return navigationInfo;
    }

    /**
     * Export narrows the response to name and index only. Every other listing adds the five
     * ATTRIBUTE columns so that convertToJSON can read them from the fetched row.
     */
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        APIRequest apiRequest=APIContext.getAPIRequest();
        if(apiRequest.convenienceOperationName!=null && apiRequest.convenienceOperationName.equals("export")) {
            List<String> requiredFields = new ArrayList<>();
            requiredFields.add("name");
            requiredFields.add("index");
            input.setFieldsRequired(requiredFields);
        }else{
           query.addSelectColumn(Column.getColumn(identifierFieldTable, "ATTRIBUTE_1")); 
           query.addSelectColumn(Column.getColumn(identifierFieldTable, "ATTRIBUTE_2")); 
           query.addSelectColumn(Column.getColumn(identifierFieldTable, "ATTRIBUTE_3")); 
           query.addSelectColumn(Column.getColumn(identifierFieldTable, "ATTRIBUTE_4")); 
           query.addSelectColumn(Column.getColumn(identifierFieldTable, "ATTRIBUTE_5")); 
        }
        super.addSelectColumnsToSelectQuery(query, input);
    }


    /**
     * Reads the five ATTRIBUTE values from the first row of the option table and hands them to the
     * entity transformer along with the list info and navigation info. The select-column override
     * above is what puts these columns into the query.
     */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject entityBeanObject = super.convertToJSON(apiRequest, dobj);
        Row row = dobj.getFirstRow(identifierFieldTable);
        Map additionalInfo = new HashMap();
        additionalInfo.put("ATTRIBUTE_1",row.get("ATTRIBUTE_1"));
        additionalInfo.put("ATTRIBUTE_2",row.get("ATTRIBUTE_2"));
        additionalInfo.put("ATTRIBUTE_3",row.get("ATTRIBUTE_3"));
        additionalInfo.put("ATTRIBUTE_4",row.get("ATTRIBUTE_4"));
        additionalInfo.put("ATTRIBUTE_5",row.get("ATTRIBUTE_5"));
        entity.getTransformer().transformEntityJSON(entityBeanObject, apiRequest.inputData.listInfoObj,additionalInfo, apiRequest.navigationInfo);
        return entityBeanObject;
    }

    /**
     * Resolves a single option reference to an id. Null input yields null and an empty object
     * raises 4001. Without an id, resolution falls to the superclass, for example by name. An id
     * equal to the stored value is accepted as it is, so a value that was already saved passes
     * even if it has since been deleted.
     */
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        if(thisEntityJSON == null){
           return null;
        }
        if (thisEntityJSON.length() == 0) {
            throw new SDPAPIException(4001, referringField.getName());
        }
        if(thisEntityJSON.isNull("id")) {
            return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
        }else{
            Long id = thisEntityJSON.optLong("id");
            if(id.equals(currentValueInDB)) {
                return currentValueInDB;
            }
            // A new id must exist, must not be deleted and must belong to this field. The field id
            // used for the comparison is the parent UDF column id when there is one and otherwise
            // the dynamic field's own id. For example, option 42 whose FIELD_ID is 7, checked
            // against field 7, passes.
            EntityBeanObject partialObj = AdditionalFieldUtil.getOptionsData(this.entity, id);
            if(partialObj == null){
                throw new SDPAPIException(4001, referringField.getName());
            }
            Long fieldId = AdditionalFieldUtil.getParentUDFColumnId(((DynamicField)referringField).getId());
            if(fieldId == null){
                fieldId = ((DynamicField)referringField).getId();
            }
            if(partialObj.getBoolean("deleted") || partialObj.getLong("FIELD_ID") != fieldId.longValue()){
                LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}", new Object[]{referringEntity, referringField, referringEntityId, currentValueInDB});
                throw new SDPAPIException(4001, referringField.getName());
            }
            // The internal keys deleted and FIELD_ID are stripped so they do not leak into the
            // referring entity's JSON.
            partialObj.remove("deleted");
            partialObj.remove("FIELD_ID");
            return partialObj.getId();
        }
    }

    /**
     * Resolves a multi-value option reference. Entries whose id is already stored are kept as
     * given, entries with a new id are checked like the single-value case, and entries without an
     * id are collected and resolved together by the superclass. A null or empty array returns an
     * empty result.
     */
    @Override
    public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
        JSONArray result = new JSONArray();
        if(thisEntityJSONArray == null || thisEntityJSONArray.length() <= 0){
            return result;
        }
        int len = thisEntityJSONArray.length();
        JSONArray nameJSON = new JSONArray();
        if(currentValuesInDB == null) {
            currentValuesInDB = new ArrayList<>();
        }
        JSONObject entityJSON;
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < len; i++) {
            entityJSON = (JSONObject) thisEntityJSONArray.get(i);
            if(!entityJSON.isNull("id")){
               if(currentValuesInDB.contains(entityJSON.getLong("id"))) {
                   ids.add(entityJSON.getLong("id"));
                   result.put(entityJSON);
               }else {
                   EntityBeanObject partialObj = AdditionalFieldUtil.getOptionsData(this.entity, entityJSON.getLong("id"));
                   if (partialObj == null) {
                        throw new SDPAPIException(4001, referringField.getName());
                   }
                   Long fieldId = AdditionalFieldUtil.getParentUDFColumnId(((DynamicField) referringField).getId());
                   if (fieldId == null) {
                       fieldId = ((DynamicField) referringField).getId();
                   }
                   if (partialObj.getBoolean("deleted") || partialObj.getLong("FIELD_ID") != fieldId.longValue()) {
                       LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2}, incorrect option:{3}", new Object[]{referringEntity, referringField, referringEntityId, entityJSON.getLong("id")});
                       throw new SDPAPIException(4001, referringField.getName());
                   }
                   partialObj.remove("deleted");
                   partialObj.remove("FIELD_ID");
                   result.put(partialObj);
                   // A repeated id stops the loop. Since ids then holds fewer entries than the
                   // input, the size check below always fails with 4001.
                   if(!ids.add(partialObj.getId())){
                       break;
                   }
               }
            }else {
                nameJSON.put(entityJSON);
            }
        }
        // The superclass is called with null current values, so each name entry is resolved as a
        // fresh value.
        if(!nameJSON.isEmpty()) {
            JSONArray tmpJSON = super.checkAllowedValuesAndGetIDs(referringEntity, referringField, referringEntityId, nameJSON, null);
            for(Object ebo : tmpJSON){
               result.put(ebo);
               if(!ids.add(((EntityBeanObject) ebo).getId())){
                  break;
               }
            }
        }
        // Each input entry must yield one distinct id. For example, input [{id:5},{id:5}] leaves
        // one id for two entries and raises 4001, as does any entry the superclass could not
        // resolve.
        if(ids.size() != thisEntityJSONArray.length()){
            LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2}", new Object[]{referringEntity, referringField, referringEntityId});
            throw new SDPAPIException(4001, referringField.getName());
        }
        return result;
    }

    /**
     * The entity named "option" keeps the generic lookup. Every other option entity loads through
     * the options data helper and has its deleted and FIELD_ID keys removed, and null is returned
     * when the id is unknown.
     */
    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        if("option".equals(this.entity.getName())){
            return super.getPartialData(id);
        }
        EntityBeanObject partialObj = AdditionalFieldUtil.getOptionsData(this.entity, id);
        if (partialObj == null) {
            return null;
        }
        partialObj.remove("deleted");
        partialObj.remove("FIELD_ID");
        return partialObj;
    }

    /**
     * Each value is cast to Long, so callers must pass Long ids. Ids with no option data are
     * skipped, which means the returned array can be shorter than valArr.
     */
    @Override
    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
        if("option".equals(this.entity.getName())){
            return super.getPartialData(valArr, fieldName);
        }
        JSONArray partialDataArray = new JSONArray();
        for (Object id : valArr) {
            EntityBeanObject partialObj = AdditionalFieldUtil.getOptionsData(this.entity,(Long) id);
            if (partialObj != null) {
                partialObj.remove("deleted");
                partialObj.remove("FIELD_ID");
                partialDataArray.put(partialObj);
            }
        }
        return partialDataArray;
    }

    /**
     * Errors are not thrown from here; they are logged and added to the response as failure
     * messages.
     */
    @Override
    public void add(APIRequest apiRequest) {
        try {
            NavigationInfo navigationInfo = apiRequest.navigationInfo;
            EntityBeanObject fieldObject = AdditionalFieldUtil.getUdfFieldBean(apiRequest, navigationInfo.getParentId());
            // In an import, the option entity tied to the parent field may differ from the
            // request's entity. When it does, the request is re-pointed at that entity and handed
            // to its handler, and the limit check uses that entity's table.
            if(apiRequest.requestPolicy.isImport) {
                Entity optionEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFFieldId(apiRequest.navigationInfo.getParentId());
                if(apiRequest.isBulkOperation()) {
                    // For bulk adds the option limit is checked against the number of input beans
                    // before anything is written, so an oversize batch fails as a whole.
                    AdditionalFieldUtil.checkOptionLimit(fieldObject.getJSONObject("category").getString("name"), fieldObject.getString("field_type"), fieldObject.getId(), optionEntity != null ? optionEntity.getIdentifierField().getTableName() : identifierFieldTable, apiRequest.inputData.getBeanObjectArrayInInput().length);
                }
                if (optionEntity != null && !optionEntity.equals(apiRequest.entity)) {
                    apiRequest.entity = optionEntity;
                    ((PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance()).add(apiRequest);
                    return;
                }
            }else{
                if(apiRequest.isBulkOperation()) {
                    AdditionalFieldUtil.checkOptionLimit(fieldObject.getJSONObject("category").getString("name"), fieldObject.getString("field_type"), fieldObject.getId(), identifierFieldTable, apiRequest.inputData.getBeanObjectArrayInInput().length);
                }
            }
            super.add(apiRequest);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Unexpected error occurred while adding option",e);
            EntityMessages entityMessages = new EntityMessages();
            entityMessages.addFailure(e);
            apiRequest.response.addMessages(entityMessages);
        }
    }



    /**
     * The parent field bean comes from the auth info in normal requests and from the thread-local
     * slot filled by the import operation during imports; without either source, the calls below
     * fail on null.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        EntityBeanObject parentBean = null;
        if (!apiRequest.requestPolicy.isImport){
            parentBean = apiRequest.authInfo.parentInfo.getParentBean();
        } else {
            parentBean = (EntityBeanObject) APIContext.getThreadLocal().get("udf_field_" + apiRequest.navigationInfo.getParentId());
        }
        EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
        // The parent field's table and column names are copied onto the option so it records which
        // field it belongs to.
        currentBean.put("table_name", parentBean.getString("table_name"));
        currentBean.put("column_name", parentBean.getString("column_name"));
        // An index is assigned when a convenience operation other than import is running or when
        // no index was supplied. Single adds take the next index from the database, and bulk adds
        // take the running "option_index" counter. An import row that carries an index keeps it.
        if((apiRequest.convenienceOperationName != null && !apiRequest.convenienceOperationName.equals("import")) || currentBean.isNull("index")) {
            if (!apiRequest.isBulkOperation()) {
                currentBean.put("index", AdditionalFieldUtil.getIndexForOption(this.identifierFieldTable, apiRequest.navigationInfo.getParentId()));
            } else {
                currentBean.put("index", apiRequest.getTransientValue("option_index"));
            }
        }
        JSONObject status = parentBean.getJSONObject("status");
        // Adding an option to a draft field publishes the field: its status is updated in storage
        // and the cached bean is switched to the published status.
        if(status.getString("internal_name").equals("draft")) {
            AdditionalFieldUtil.updateFieldStatus(parentBean.getId(), false, parentBean);
            parentBean.put("status", EntityBeanUtil.getTempObject(Entity.getByName("entity_status"), Long.valueOf(AdditionalFieldUtil.getFieldStatusId("published"))));
        }
        DataObject dobj=super.convertToDO(apiRequest);
        // Additional attributes are written only after the superclass has built the row they are
        // stored on.
        if(!currentBean.isNull("additional_attributes") && !currentBean.isEmpty()){
            populateAdditionalAttributeInDO(parentBean,dobj,currentBean.getJSONObject("additional_attributes"));
        }
        return dobj;
    }

    /**
     * Applies the same additional-attribute mapping as convertToDO on edit, choosing the parent
     * bean by the same import/non-import rule.
     */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);
        EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
        if(!currentBean.isNull("additional_attributes") && !currentBean.isEmpty()){
            EntityBeanObject parentBean = apiRequest.requestPolicy.isImport ?
                    (EntityBeanObject) APIContext.getThreadLocal().get("udf_field_" + apiRequest.navigationInfo.getParentId()) :
                    apiRequest.authInfo.parentInfo.getParentBean();
            populateAdditionalAttributeInDO(parentBean,dobj,currentBean.getJSONObject("additional_attributes"));
        }
    }

    /**
     * Limits allowed values to the options of the referring dynamic field; for fields that are not
     * dynamic the criteria are returned unchanged. The new UDF flow filters by FIELD_ID, using the
     * parent UDF column id when the field has a refer field id. The older flow filters by
     * TABLENAME and COLUMNNAME.
     */
    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {

        if(referringField.isDynamicField()) {

            DynamicField dynamicField = ((DynamicField) referringField);
            Field udfHolder=dynamicField.getUdfHolder();
            Long fieldId = dynamicField.getId();
            String tableName= referringField.getTableName();
            SDModuleDetail sdModuleDetail = CustomModuleUtil.getModuleDetails(referringEntity.getName());
            DefaultEntityHandler hdlr = (DefaultEntityHandler) referringEntity.getHandlerInstance();
            String referEntityTablename = entity.getIdentifierField().getTableName();
            Criteria fieldCriteria;

            if (hdlr.isNewUDFFlow() && sdModuleDetail != null) {
                if (dynamicField.getReferFieldId() != null) {
                    fieldCriteria = new Criteria(Column.getColumn(referEntityTablename, "FIELD_ID"), AdditionalFieldUtil.getParentUDFColumnId(fieldId), QueryConstants.EQUAL);
                }else{
                    fieldCriteria = new Criteria(Column.getColumn(referEntityTablename, "FIELD_ID"), fieldId, QueryConstants.EQUAL);
                }
            } else {
                // In the older flow, a holder that has both a module name and a template table
                // name uses the module name as the table name. For request_maintenance the first
                // character is then removed from the table name before matching.
                if (udfHolder.getUdfModuleName() != null && udfHolder.getUdfTemplateTableName() != null) {
                    tableName=udfHolder.getUdfModuleName();
                }
                if (referringEntity.getName().equals("request_maintenance")) {
                    tableName = tableName.substring(1);
                }
                fieldCriteria = new Criteria(Column.getColumn(referEntityTablename, "TABLENAME"), tableName, QueryConstants.EQUAL);
                fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn(referEntityTablename, "COLUMNNAME"), referringField.getColumnName(), QueryConstants.EQUAL));
            }
            crit = SDPAPIUtil.mergeCriteria(crit, fieldCriteria);

        }
        return crit;
    }
    /**
     * Export adds an IS_DELETED = false filter on top of the superclass scoping, so deleted
     * options are left out of exported files.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception{
        super.applyScopingRulesForSelectQuery(query,apiRequest);
        if(apiRequest != null && apiRequest.convenienceOperationName!=null && apiRequest.convenienceOperationName.equals("export")) {
            Criteria criteria = new Criteria(Column.getColumn(this.identifierFieldTable, "IS_DELETED"),Boolean.FALSE,QueryConstants.EQUAL);
            Criteria origCriteria = query.getCriteria();
            origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria,criteria);
            query.setCriteria(origCriteria);
        }
    }

    /**
     * Plain listings sort by deleted and then by index, and allowed-value lookups with no chosen
     * sort use index. The sort settings are set only for the superclass call and cleared right
     * after, so the shared ListInfo keeps the caller's original state.
     */
    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        if (input.getAllowedValuesInfo() == null) {
            JSONArray sortFields = new JSONArray();
            sortFields.put(new JSONObject().put("field", "deleted"));
            sortFields.put(new JSONObject().put("field", "index"));
            input.setSortFields(sortFields);
            super.handleSortField(input,query);
            input.setSortFields(null);
            return;
        }
        if(input.getSortField() == null){
            input.setSortField("index");
            super.handleSortField(input,query);
            input.setSortField(null);
            return;
        }
        super.handleSortField(input,query);
    }


    /**
     * After the superclass marks the option deleted, the field's remaining options are renumbered
     * so they stay contiguous. Only the first request in the list is consulted, and any failure is
     * logged and raised as 4004.
     */
    @Override
    protected void markAsDeleted(Entity entity, Long[] id, List<APIRequest> reqList) throws SDPAPIException {
        super.markAsDeleted(entity, id, reqList);
        try {
            APIRequest apiRequest = reqList.get(0);
            EntityBeanObject oldOptionBean = apiRequest.authInfo.oldBean;
            Long fieldId = oldOptionBean.getEntityBeanObject("field").getId();
            EntityBeanObject parentBean = apiRequest.navigationInfo.getParentBean();
            // An index of -1 means the option was already taken out of the ordering, so nothing
            // needs shifting.
            int deletedOptionIndex = (Integer) oldOptionBean.get("index");
            if(deletedOptionIndex == -1){
                return;
            }
            // For a single delete, a field left with zero options (as counted by the helper) has
            // its status updated through the helper with the true flag; bulk deletes skip this
            // step.
            if (!apiRequest.isBulkOperation()) {
                long count = AdditionalFieldUtil.getOptionsCountForAField(this.identifierFieldTable, fieldId);
                if (count == 0) {
                    AdditionalFieldUtil.updateFieldStatus(fieldId, true, parentBean);
                }
            }
            // Shift the options after the deleted one up by one position
            UpdateQuery updateQuery = new UpdateQueryImpl(identifierFieldTable);
            // Example: for options at indexes 1 to 5 where index 3 is deleted, options 4 and 5
            // become 3 and 4. The subtraction column is typed BIGINT for the update.
            Criteria indexUpdateCriteria = new Criteria(Column.getColumn(identifierFieldTable, "FIELD_ID"), oldOptionBean.getEntityBeanObject("field").getId(), QueryConstants.EQUAL);
            indexUpdateCriteria = indexUpdateCriteria.and(new Criteria(Column.getColumn(identifierFieldTable, "VALUE_INDEX"), Integer.valueOf(deletedOptionIndex), QueryConstants.GREATER_THAN));
            Column indexColumn = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn(identifierFieldTable, "VALUE_INDEX"), 1);
            indexColumn.setType(Types.BIGINT);
            updateQuery.setUpdateColumn("VALUE_INDEX", indexColumn);
            updateQuery.setCriteria(indexUpdateCriteria);

            // The deleted row is matched by both its id and its old index and then moved to -1,
            // which is the marker tested at the start of this method.
            UpdateQuery deletedOptionUpdate = new UpdateQueryImpl(identifierFieldTable);
            Criteria deletedOptionCriteria = new Criteria(Column.getColumn(identifierFieldTable, "PickListID"), oldOptionBean.getId(), QueryConstants.EQUAL);
            deletedOptionCriteria = deletedOptionCriteria.and(new Criteria(Column.getColumn(identifierFieldTable, "VALUE_INDEX"), Integer.valueOf(deletedOptionIndex), QueryConstants.EQUAL));
            deletedOptionUpdate.setCriteria(deletedOptionCriteria);
            deletedOptionUpdate.setUpdateColumn("VALUE_INDEX", "-1");

            // The shift runs before the deleted row is moved to -1, so the GREATER_THAN criterion
            // never picks up the deleted row itself.
            DataAccessUtil.getInstance().update(updateQuery);
            DataAccessUtil.getInstance().update(deletedOptionUpdate);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Unexpected error occurred while marking an option as deleted: ", exception);
            throw new SDPAPIException(4004);
        }
    }


    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        // The organize operation needs either sort_order or a comma-separated ids list, otherwise
        // it raises 4012. It re-runs authorisation with an auth info built for this custom
        // operation.
        if(apiRequest.convenienceOperationName.equals("organize")) {
            JSONObject inputJson = apiRequest.inputData.getInputJSON();
            if (inputJson == null || (inputJson.optString("sort_order").isEmpty() && inputJson.optString("ids").isEmpty()) || inputJson.isEmpty()) {
                throw new SDPAPIException(4012, "ids");
            }
            AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(this.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName,false);
            if (!this.isAuthorized(authInfo, null, null,apiRequest)) {
                throw new SDPAPIException(4002);
            }
            DataObject dataObject=new WritableDataObject();
            boolean isAscending = true;
            Column sortColumn = Column.getColumn(identifierFieldTable,"VALUE");
            Long[] ids = null;
            // When ids are given they take indexes 1, 2, 3 and so on in the given order, and
            // unparseable ids raise 4001. Without ids every option is ordered alphabetically by
            // VALUE, ascending only when sort_order is "asc".
            boolean hasIds = !inputJson.isNull("ids");
            int index = 1;
            if(!hasIds){
              isAscending = inputJson.optString("sort_order").equalsIgnoreCase("asc");
            }else {
                String[] inputIds = inputJson.optString("ids").split(",");
                ids = new Long[inputIds.length];
                sortColumn = Column.getColumn(identifierFieldTable,"VALUE_INDEX");
                try {
                    for (int i = 0; i < inputIds.length; i++) {
                        ids[i] = Long.parseLong(inputIds[i]);
                    }
                }catch (Exception ex){
                    throw new SDPAPIException(4001, "ids");
                }

                // The ids must belong to the parent in the URL before any row is queued for
                // update.
                APIFrameworkUtil.validateURL(apiRequest.navigationInfo,apiRequest.navigationInfo.getParentEntity(), ids);
                for(Long id:ids){
                    Row row=new Row(identifierFieldTable);
                    row.set("PickListID",id);
                    row.set("VALUE_INDEX",index);
                    dataObject.updateBlindly(row);
                    index++;
                }
            }
            // Remaining options are placed after the given ones
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(identifierFieldTable));
            selectQuery.addSelectColumn(Column.getColumn(identifierFieldTable,"PickListID"));
            selectQuery.addSelectColumn(Column.getColumn(identifierFieldTable,"VALUE_INDEX"));
            // The field's remaining non-deleted options are appended in their current order. For
            // example, with ids "7,3" and remaining options 5 (index 1) and 9 (index 4), the
            // result is 7→1, 3→2, 5→3, 9→4.
            Criteria criteria = new Criteria(Column.getColumn(identifierFieldTable, "FIELD_ID"), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(identifierFieldTable, "IS_DELETED"), true, QueryConstants.NOT_EQUAL));
            if(ids != null){
               criteria = criteria.and(new Criteria(Column.getColumn(identifierFieldTable, "PickListID"), ids, QueryConstants.NOT_IN));
            }
            selectQuery.setCriteria(criteria);
            selectQuery.addSortColumn(new SortColumn(sortColumn,isAscending));
            DataObject dObj = DataAccessUtil.getInstance().get(selectQuery);
            Iterator iterator = dObj.getRows(identifierFieldTable);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Row upRow = new Row(identifierFieldTable);
                upRow.set("PickListID",row.getLong("PickListID"));
                upRow.set("VALUE_INDEX", index ++);
                dataObject.updateBlindly(upRow);
            }
            // All index changes are written in one update of the collected data object, and the
            // fresh list of up to 100 options is then fetched through an internal list call and
            // returned.
            DataAccessUtil.getInstance().update(dataObject);

            JSONObject listInfo = new JSONObject();
            listInfo.put("row_count", "100");
            APIRequest internalCall = SDPAPIUtil.invokeListAPICall(entity.getName(), new JSONObject().put("list_info", listInfo), apiRequest.navigationInfo, "/udf_fields/" + apiRequest.navigationInfo.getParentId() + "/options", apiRequest.firstTokenInPath, apiRequest.userId, true, true, null, null, null, true);
            return internalCall.result;
        }
        if("import".equals(apiRequest.convenienceOperationName)) {
            APIResult apiResult = null;
            try{
                // The parent field bean is loaded from the input's parentEntity and parentEntityId
                // and stored in both the navigation info and the thread-local slot that the import
                // paths of convertToDO and updateDOForEdit read.
                EntityBeanObject entityBeanObject = ((PreDefaultEntityHandler) Entity.getByName(apiRequest.inputData.getInputJSON().getString("parentEntity")).getHandlerInstance()).get(apiRequest.inputData.getInputJSON().getLong("parentEntityId"));
                apiRequest.navigationInfo.setParentBean(entityBeanObject);
                APIContext.getThreadLocal().put("udf_field_" + apiRequest.inputData.getInputJSON().getLong("parentEntityId"), entityBeanObject);
                apiResult = super.handleOperation(apiRequest);
            }catch (Exception e){
                // Import errors are logged here and rethrown, so the caller gets the real cause.
                LOGGER.log(Level.SEVERE, "Error occured while import.", e);
                throw e;
            }finally {
                // The slot is removed in finally so the bean does not linger on the thread after a
                // failed import.
                APIContext.getThreadLocal().remove("udf_field_" + apiRequest.inputData.getInputJSON().getLong("parentEntityId"));
            }
            return new APIResult(apiResult.response);
        }
        // Export fetches the parent field to name the file "<field name>_options" and replaces the
        // input with an xls export request that has no header row.
        if("export".equals(apiRequest.convenienceOperationName)) {
            JSONObject exportJSON = new JSONObject();
            if (apiRequest.navigationInfo != null) {
                JSONObject udfField = ((PreDefaultEntityHandler) apiRequest.navigationInfo.getParentEntity().getHandlerInstance()).get(apiRequest.navigationInfo.getParentId());
                apiRequest.navigationInfo.setParentBean((EntityBeanObject) udfField);
                exportJSON.put("title", udfField.getString("name") + "_options");
            }
            exportJSON.put("format", "xls");
            exportJSON.put("no_header", true);
            apiRequest.inputData = InputData.getInputDataForCustomOperation(new JSONObject().put(apiRequest.convenienceOperationName, exportJSON), apiRequest.entity, apiRequest.entityId);
        }
        return super.handleOperation(apiRequest);
    }

    /**
     * Only these four fields are returned for allowed-value lookups.
     */
    @Override
    protected String[] getFieldsForAllowedValues() {
        return new String[]{"id", "name", "additional_attributes", "pictures"};
    }

    /**
     * For edit operations, each key present in the new additional_attributes is compared with its
     * old value and recorded as "additional_attributes.<key>" when they differ. Keys found only in
     * the old attributes produce no diff, and a missing old object counts as all-null.
     */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> fieldDiffs = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        if(operation.contains("edit") && !newBean.isNull("additional_attributes")){
            JSONObject oldAdditionalAttributes = oldBean.isNull("additional_attributes") ? new JSONObject() : oldBean.getJSONObject("additional_attributes");
            JSONObject newAdditionalAttributes = newBean.getJSONObject("additional_attributes");
            String[] keys = newAdditionalAttributes.isEmpty() ? new String[0] : JSONObject.getNames(newAdditionalAttributes);
            for(String key: keys) {
                Object oldValue = oldAdditionalAttributes.isNull(key) ? null : oldAdditionalAttributes.opt(key);
                Object newValue = newAdditionalAttributes.isNull(key) ? null : newAdditionalAttributes.opt(key);
                if(SDPAPIUtil.valueDiffers(oldValue,newValue)) {
                    fieldDiffs.add(new FieldDiff("additional_attributes."+key, oldValue, newValue));
                }
            }
        }
        return fieldDiffs;
    }


    /**
     * Copies each attribute that the parent field's options_additional_attribute_config defines
     * into the column named by that config entry. Input keys outside the config are ignored, and a
     * JSON null clears the column.
     */
    private void populateAdditionalAttributeInDO(EntityBeanObject udfFieldsBean, DataObject dataObject,JSONObject additionalAttributes) throws DataAccessException {
        Row row = dataObject.getFirstRow(identifierFieldTable);
        JSONObject optionsAdditionalAttributes = udfFieldsBean.getJSONObject("options_additional_attribute_config");
        Iterator<String> keys=optionsAdditionalAttributes.keys();
        while(keys.hasNext()){
            String key = keys.next();
            if(additionalAttributes.has(key)){
                JSONObject optionConfig = optionsAdditionalAttributes.getJSONObject(key);
                String value = additionalAttributes.isNull(key) ? null : additionalAttributes.getString(key);
                row.set(optionConfig.getString("column_name"),value);
            }
        }
        dataObject.updateRow(row);
    }

    /**
     * For categories that store the selected value as text, the option is deleted only when no row
     * in the field's table still holds its name in the field's column, checked through the table's
     * first primary key column. If such a row exists the method returns without deleting and
     * without an error.
     */
    @Override
    protected void handleDelete (DataObject entityDO,APIRequest apiRequest,EntityBeanObject entityJSON) throws DataAccessException, Exception{
        if(AdditionalFieldUtil.saveSelectableValueAsText(((String)apiRequest.navigationInfo.getParentBean().getEntityBeanObject("category").get("name")))) {
            // Only delete the option when no record still holds its value as text
            String tabName = (String) entityJSON.get("table_name");
            String colName = (String) entityJSON.get("column_name");
            String value = (String) entityJSON.get("name");
            SelectQuery query = new SelectQueryImpl(new Table(tabName));
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tabName);
            PrimaryKeyDefinition primaryKeyDefinition = tableDefinition.getPrimaryKey();
            String primaryColumn = primaryKeyDefinition.getColumnList().get(0);
            query.addSelectColumn(Column.getColumn(tabName, primaryColumn));
            query.addSelectColumn(Column.getColumn(tabName, colName));
            Criteria cri = new Criteria(Column.getColumn(tabName, colName), value, QueryConstants.EQUAL);
            query.setCriteria(cri);
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            if(dataObject.isEmpty()){
                super.handleDelete(entityDO,apiRequest,entityJSON);
            }
        } else {
            super.handleDelete(entityDO,apiRequest,entityJSON);
        }
    }

    /**
     * A null referring id gives null, meaning no relationship filter. For standalone CRUD fields,
     * the option table's mapping column must equal the referring id. Errors while building the
     * filter are logged and null is returned.
     */
    protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
        if (referringEntityId == null)
            return null;
        Criteria crit = null;
        if (referringField != null && referringField.isStandaloneCRUD()) {
            EntityHandler parentHandler = (EntityHandler) referringEntity.getHandlerInstance();
            try {
                String referringColInMappingTable = ((PreDefaultEntityHandler) parentHandler).getReferringColumnName(referringField);
                Column col = Column.getColumn(entity.getIdentifierField().getTableName(), referringColInMappingTable);
                crit = new Criteria(col , referringEntityId ,QueryConstants.EQUAL);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Error occurred while creating criteria for relationship validation",e);
            }
        }
        return crit;
    }

    /**
     * As in add, an import may be redirected to the handler of the field's own option entity. If
     * that lookup fails, the error is logged and the edit continues on this handler.
     */
    @Override
    public void edit(APIRequest apiRequest) {
        if(apiRequest.requestPolicy.isImport) {
            try {
                Entity optionEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFFieldId(apiRequest.navigationInfo.getParentId());
                if (optionEntity != null && !optionEntity.equals(apiRequest.entity)) {
                    apiRequest.entity = optionEntity;
                    ((PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance()).edit(apiRequest);
                    return;
                }
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Unexpected error occurred while fetching option entity for edit in import flow", exception);
            }
        }
        super.edit(apiRequest);
    }

    /**
     * Undoes the "option_index" increment from modifyNavigationInfo for a failed bulk add entry,
     * so the next entry is not given a skipped index.
     */
    @Override
    protected void handleError(APIRequest apiRequest, SDPAPIException exception) {
        super.handleError(apiRequest, exception);
        if (apiRequest.isBulkOperation() && apiRequest.operation == EntityOperation.ADD && apiRequest.getTransientValue("option_index") != null) {
            apiRequest.setTransientValue("option_index", ((Integer) apiRequest.getTransientValue("option_index")).intValue() - 1);
        }
    }

    /**
     * Fills in a missing display_name on a history diff. The "options" field takes the udf_field
     * options display value and other fields ask the category agent. This depends on a "category"
     * transient value on the current request, and a null name from the agent leaves the diff
     * unchanged.
     */
    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        JSONObject diffJson = super.transformHistoryDiffJson(histDiff);
        JSONObject fieldJson = diffJson.getJSONObject("field");
        if(fieldJson.isNull("display_name")){
            final APIRequest apiRequest = APIContext.getAPIRequest();
            AdditionalFieldAgent additionalFieldAgent= AdditionalFieldUtil.getCategoryInstance(apiRequest.getTransientValue("category").toString());
            String displayName;
            if("options".equals(fieldJson.getString("name"))){
                displayName = EntityFields.getFieldByName(Entity.getByName("udf_field"),"options").getDisplayValue();
            }
            else {
                displayName = additionalFieldAgent.getDisplayNameHistoryDiff(fieldJson.getString("name"));
            }
            if(displayName != null){
                fieldJson.put("display_name",displayName);
            }
        }
        return diffJson;
    }

    /**
     * Associated files are marked deleted only when the parent field allows images on its options.
     */
    @Override
    protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception {
        final APIRequest apiRequest = APIContext.getAPIRequest();
        EntityBeanObject udfBean = AdditionalFieldUtil.getUdfFieldBean(apiRequest, apiRequest.navigationInfo.getParentId());
        if(udfBean.getBoolean("options_has_image")){
            super.markAssociatedFilesAsDeleted(id, entity);
        }

    }

    /**
     * Collection fields such as pictures are loaded into the fetched option only when its linked
     * field exists in the result and has options_has_image set; otherwise the plain query result
     * is returned.
     */
    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        SelectQuery query = getSelectQueryForEntityGet(id);
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        Field associatedField = entity.getFieldByName("field");
        String tableName = associatedField.getTableName();
        String columnName = associatedField.getColumnName();
        if(dobj.containsTable(tableName) && dobj.getFirstValue(tableName,columnName) != null) {
            final APIRequest apiRequest = APIContext.getAPIRequest();
            EntityBeanObject udfBean = AdditionalFieldUtil.getUdfFieldBean(apiRequest, (Long) dobj.getFirstValue(tableName, columnName));
            if (udfBean.getBoolean("options_has_image")) {
                fillDOForCollectionFields(dobj,id);
            }
        }
        return dobj;
    }
}
