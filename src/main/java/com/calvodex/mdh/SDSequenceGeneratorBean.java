/*
 * Keeps the last reserved value of each sequence, per name and helpdesk, in SDSeqGenState, and
 * hands out the next batch after it. Each public method loads the row for the name and for the
 * helpdesk from getHelpdeskId. The private setBatchEnd then inserts or updates that row and writes
 * it back with DataAccessUtil.update. While MDHSettings reports a helpdesk creation in progress,
 * every method works on the new helpdesk's rows instead of the thread's.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Reserves sequence batches of the helpdesks other than the default one in SDSeqGenState, one row
 * per sequence name and helpdesk, in the caller's transaction.
 */
public class SDSequenceGeneratorBean {

    public SDSequenceGeneratorBean() throws PersistenceException {
    }

    public Long[] getNextBatch(SequenceGenerator generator) throws DataAccessException {
        DataObject state = getState(generator.getName());
        Row row = state.getRow("SDSeqGenState");
        // With no row yet, the batch starts just after the generator's start value; otherwise it
        // starts just after the stored BATCHEND.
        long first = row == null ? (Long) generator.getStartValue() + 1 : row.getLong("BATCHEND") + 1;
        // Both bounds are inclusive. For example, start value 0 and batch size 100 give [1, 100];
        // the next call reads BATCHEND 100 and gives [101, 200].
        Long[] batch = {first, first + generator.getBatchSize() - 1};
        // The end is stored before the batch is returned, so the next call starts after it.
        setBatchEnd(state, generator.getName(), batch[1]);
        return batch;
    }

    /**
     * Stores batchEnd as given for the current helpdesk's row, creating the row when there is
     * none.
     */
    public void setBatchEnd(String sequenceName, Long batchEnd) throws DataAccessException {
        setBatchEnd(getState(sequenceName), sequenceName, batchEnd);
    }

    public void removeSequence(String sequenceName, String sqlType) throws DataAccessException {
        DataObject state = getState(sequenceName);
        Row row = state.getRow("SDSeqGenState");
        // Only the current helpdesk's row for the name is deleted; when there is no row, nothing
        // is written.
        if (row != null) {
            state.deleteRow(row);
            DataAccessUtil.getInstance().update(state);
        }
    }

    private void setBatchEnd(DataObject state, String sequenceName, Long batchEnd) throws DataAccessException {
        Row row = state.getRow("SDSeqGenState");
        if (row == null) {
            row = new Row("SDSeqGenState");
            row.set("NAME", sequenceName);
            // HELPDESKID comes from the same getHelpdeskId that getState filters on, so the new
            // row is the one the next lookup finds.
            row.set("HELPDESKID", getHelpdeskId());
            row.set("BATCHEND", batchEnd);
            state.addRow(row);
        } else {
            row.set("BATCHEND", batchEnd);
            state.updateRow(row);
        }
        DataAccessUtil.getInstance().update(state);
    }

    private DataObject getState(String sequenceName) throws DataAccessException {
        // The row is keyed by both name and helpdesk, so each helpdesk keeps its own counter under
        // the same sequence name.
        Criteria criteria = new Criteria(Column.getColumn("SDSeqGenState", "NAME"), sequenceName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SDSeqGenState", "HELPDESKID"), getHelpdeskId(), QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get("SDSeqGenState", criteria);
    }

    /** The helpdesk being created, else the thread's helpdesk, as LongSequenceGenerator picks it. */
    private Long getHelpdeskId() {
        MDHSettings settings = MDHSettings.getInstance();
        // During helpdesk creation the new helpdesk's id wins, so its sequences are not stored
        // under the creating thread's helpdesk.
        return settings.isHelpDeskCreationInProcess() ? settings.getNewHelpDeskId() : MDHThreadLocal.getHelpdesk();
    }
}
