/*
 * Passes each commit of the persistence layer on to the analytics integration before it completes.
 * When any row is added or changed, the whole data object is recorded once as an update, while
 * each deleted row is recorded on its own as a delete. Only after that are ColumnAliases rows
 * turned into additional-field changes, in the order added, renamed, deleted.
 */
package com.calvodex.zrmeinteg.recorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceListener;
import com.adventnet.persistence.Row;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.util.List;

/**
 * Hands each write of the persistence layer to the analytics integration: added or changed rows
 * and each deleted row to the data recorder, and additional-field aliases (ColumnAliases) to the
 * UDF handler.
 */
public class DataRecorderListener implements PersistenceListener {

    public void beforeCommit(DataObject dataObject, List<Row> added, List<Row> updated, List<Row> deleted) throws Exception {
        if (!added.isEmpty() || !updated.isEmpty()) {
            DataRecorder.getInstance().recordModifiedZRData(dataObject, null, ZRMEHandlerConstant.OPERATION_UPDATE);
        }
        for (Row row : deleted) {
            DataRecorder.getInstance().recordModifiedZRData(dataObject, row, ZRMEHandlerConstant.OPERATION_DELETE);
        }
        for (Row row : added) {
            updateAdditionalField(row, "add");
        }
        for (Row row : updated) {
            // A rename is sent only when the alias had an earlier value and that value differs
            // from the new one, so a row whose original ALIASNAME was null sends nothing.
            if (row.getOriginalValue("ALIASNAME") != null && !row.getOriginalValue("ALIASNAME").equals(row.get("ALIASNAME"))) {
                updateAdditionalField(row, "rename");
            }
        }
        for (Row row : deleted) {
            updateAdditionalField(row, "delete");
        }
    }

    private static void updateAdditionalField(Row row, String operation) throws Exception {
        if ("ColumnAliases".equalsIgnoreCase(row.getTableName())) {
            // A null IS_COMMON is passed on as false.
            ZRUDFHandler.getInstance().updateZRAdditionalFields(row.getString("TABLENAME"), row.getString("COLUMNNAME"), row.getString("ALIASNAME"),
                    Boolean.TRUE.equals(row.getBoolean("IS_COMMON")), row.getString("FIELD_TYPE"), operation);
        }
    }
}
