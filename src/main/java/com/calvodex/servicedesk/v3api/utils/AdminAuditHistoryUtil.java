package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.List;
import java.util.Map;

/**
 * The audit history of the administrators' changes: one AdminAuditHistory row per operation on a
 * record, one AdminAuditHistoryDiff row per changed field, values as text.
 */
public class AdminAuditHistoryUtil {

    private static final AdminAuditHistoryUtil INSTANCE = new AdminAuditHistoryUtil();

    public static AdminAuditHistoryUtil getInstance() {
        return INSTANCE;
    }

    /** Writes the operation (details: module, entityId, operation, comment) by the current user, now, in the current helpdesk under MDH. */
    public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, Object unused, Map<String, Object> details) throws Exception {
        DataObject dataObject = new WritableDataObject();
        Row history = new Row("AdminAuditHistory");
        history.set("ENTITY", details.get("module"));
        history.set("ENTITYID", details.get("entityId"));
        history.set("OPERATION", details.get("operation"));
        history.set("COMMENTS", details.get("comment"));
        history.set("OPERATEDBY", MDHThreadLocal.getUserId());
        history.set("OPERATEDTIME", System.currentTimeMillis());
        if (MDHSettings.getInstance().isMDHSetup()) {
            history.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        }
        dataObject.addRow(history);
        for (FieldDiff fieldDiff : fieldDiffs) {
            Row diff = new Row("AdminAuditHistoryDiff");
            diff.set("HISTORYID", history.get("HISTORYID"));
            diff.set("COLUMNNAME", fieldDiff.getField());
            diff.set("OLDVALUE", fieldDiff.getOldValue() == null ? null : fieldDiff.getOldValue().toString());
            diff.set("NEWVALUE", fieldDiff.getNewValue() == null ? null : fieldDiff.getNewValue().toString());
            dataObject.addRow(diff);
        }
        DataAccessUtil.getInstance().add(dataObject);
    }
}
