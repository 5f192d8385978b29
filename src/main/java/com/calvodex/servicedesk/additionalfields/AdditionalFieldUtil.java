package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * The fields that administrators added to entities (UDFField), by module (UDFCategory), and the
 * options of their pick lists.
 */
public class AdditionalFieldUtil {

    /** The entity's added fields that pass the filter, by name; cacheKey names the kind of selection. */
    public static Map<String, DynamicField> getDynamicFields(Entity entity, Predicate<DynamicField> filter, String cacheKey) {
        Map<String, DynamicField> fields = new LinkedHashMap<>();
        entity.getFields().stream().filter(field -> field instanceof DynamicField).map(field -> (DynamicField) field)
                .filter(filter).forEach(field -> fields.put(field.getName(), field));
        return fields;
    }

    /**
     * The added field as the API gives it, with its module as category {name} and the columns of
     * its options' attributes as options_additional_attribute_config {key: {column_name}}; the
     * module's name stays on the call as transient value category. An unknown field gives 4007.
     */
    public static EntityBeanObject getUdfFieldBean(APIRequest apiRequest, Long fieldId) throws Exception {
        EntityBeanObject field = ((PreDefaultEntityHandler) Entity.getByName("udf_field").getHandlerInstance()).get(fieldId);
        if (field == null) {
            throw new SDPAPIException("sdp.api.error.record.notfound", 4007);
        }
        Row row = DataAccessUtil.getInstance().get("UDFField", new Criteria(Column.getColumn("UDFField", "FIELDID"), fieldId, QueryConstants.EQUAL)).getFirstRow("UDFField");
        Row category = DataAccessUtil.getInstance().get("UDFCategory", new Criteria(Column.getColumn("UDFCategory", "CATEGORYID"), row.get("CATEGORYID"), QueryConstants.EQUAL)).getFirstRow("UDFCategory");
        field.put("category", new JSONObject().put("id", category.get("CATEGORYID")).put("name", category.get("NAME")));
        field.put("options_additional_attribute_config", new JSONObject(row.get("OPTIONS_ATTRIBUTE_CONFIG") == null ? "{}" : row.getString("OPTIONS_ATTRIBUTE_CONFIG")));
        if (apiRequest != null) {
            apiRequest.setTransientValue("category", category.getString("NAME"));
        }
        return field;
    }

    private static Row category(String category) throws DataAccessException {
        return DataAccessUtil.getInstance().get("UDFCategory", new Criteria(Column.getColumn("UDFCategory", "NAME"), category, QueryConstants.EQUAL)).getRow("UDFCategory");
    }

    /** Whether the module of the fields is enabled. */
    public static boolean isModuleEnabled(String category) throws DataAccessException {
        Row row = category(category);
        return row != null && Boolean.TRUE.equals(row.getBoolean("ISENABLED"));
    }

    /** Whether the module's records keep a pick list's value as its text rather than the option's id. */
    public static boolean saveSelectableValueAsText(String category) throws DataAccessException {
        Row row = category(category);
        return row != null && Boolean.TRUE.equals(row.getBoolean("SAVEASTEXT"));
    }

    /** The rules of the module's fields; every module follows the same. */
    public static AdditionalFieldAgent getCategoryInstance(String category) {
        return new AdditionalFieldAgent();
    }

    /** The column alias that an added field shares; the fields here keep their own columns, so none. */
    public static Long getParentUDFColumnId(Long dynamicFieldId) {
        return null;
    }

    /** The option as {id, name, deleted, FIELD_ID}, or null. */
    public static EntityBeanObject getOptionsData(Entity optionEntity, Long optionId) throws DataAccessException {
        String table = optionEntity.getIdentifierField().getTableName();
        Row row = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "PickListID"), optionId, QueryConstants.EQUAL)).getRow(table);
        if (row == null) {
            return null;
        }
        EntityBeanObject option = new EntityBeanObject();
        option.put("id", row.get("PickListID")).put("name", row.get("VALUE")).put("deleted", row.get("IS_DELETED")).put("FIELD_ID", row.get("FIELD_ID"));
        return option;
    }

    /**
     * Refuses more live options than GlobalConfig UDF/MAX_OPTIONS allows (4001), and starts the
     * call's option_index at the field's highest VALUE_INDEX, which each added option raises by one.
     */
    public static void checkOptionLimit(String category, String fieldType, Long fieldId, String optionTable, int newCount) throws Exception {
        String maxOptions = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS", "UDF");
        if (maxOptions != null && getOptionsCountForAField(optionTable, fieldId) + newCount > Long.parseLong(maxOptions)) {
            throw new SDPAPIException("sdp.udf.options.limit.exceeded", 4001);
        }
        APIContext.getAPIRequest().setTransientValue("option_index", ((Number) getIndexForOption(optionTable, fieldId)).intValue() - 1);
    }

    /** The index after the highest one of the field's options. */
    public static Object getIndexForOption(String optionTable, Long fieldId) throws DataAccessException {
        int max = 0;
        for (Iterator indexes = options(optionTable, fieldId, false).get(optionTable, "VALUE_INDEX"); indexes.hasNext(); ) {
            max = Math.max(max, ((Number) indexes.next()).intValue());
        }
        return max + 1;
    }

    /** The field's live options. */
    public static long getOptionsCountForAField(String optionTable, Long fieldId) throws DataAccessException {
        return options(optionTable, fieldId, true).size(optionTable);
    }

    private static DataObject options(String optionTable, Long fieldId, boolean liveOnly) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn(optionTable, "FIELD_ID"), fieldId, QueryConstants.EQUAL);
        if (liveOnly) {
            criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        }
        return DataAccessUtil.getInstance().get(optionTable, criteria);
    }

    /** Makes the field a draft, or publishes it. */
    public static void updateFieldStatus(Long fieldId, boolean toDraft, EntityBeanObject fieldBean) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("UDFField");
        query.setUpdateColumn("STATUSID", getFieldStatusId(toDraft ? "draft" : "published"));
        query.setCriteria(new Criteria(Column.getColumn("UDFField", "FIELDID"), fieldId, QueryConstants.EQUAL));
        DataAccessUtil.getInstance().update(query);
    }

    /** The id of the status of the internal name (EntityStatus). */
    public static long getFieldStatusId(String statusName) throws DataAccessException {
        return DataAccessUtil.getInstance().get("EntityStatus", new Criteria(Column.getColumn("EntityStatus", "INTERNALNAME"), statusName, QueryConstants.EQUAL))
                .getFirstRow("EntityStatus").getLong("STATUSID");
    }
}
