/*
 * Creates, renames and deletes helpdesk rows, calling the listener's pre, post, after and
 * exception hooks in a fixed order for each. The public methods are synchronized on the singleton,
 * so one change runs at a time. While a creation's post hook runs, the creationInProcess and
 * newHelpDeskId fields and the thread's helpdesk point at the new helpdesk, and MDHSettings reads
 * these fields through the package-private getters.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Adds, renames and deletes helpdesks (rows of HelpDeskDetails), running MDHListener's hooks
 * around each change.
 */
public class MDHFactory {

    private static final MDHFactory INSTANCE = new MDHFactory();

    private final MDHListener listener = new MDHListener();
    /**
     * Volatile so that threads reading through MDHSettings, outside the lock, see what the
     * creating thread set.
     */
    private volatile boolean creationInProcess;
    private volatile Long newHelpDeskId;

    public static MDHFactory getInstance() {
        return INSTANCE;
    }

    boolean isCreationInProcess() {
        return creationInProcess;
    }

    Long getNewHelpDeskId() {
        return newHelpDeskId;
    }

    /** Adds a helpdesk after the others in order, set up by the create hooks; its id. */
    public synchronized Long createHelpdesk(String name, Long ownedBy) throws Exception {
        // Read before the row is added, so the after hook learns whether more than one helpdesk
        // existed before this one.
        boolean isOldSetupMDH = MDHSettings.getInstance().isMDHSetup();
        Row row = new Row("HelpDeskDetails");
        // The id is taken from the fresh row before it is stored; every hook and the failure
        // cleanup use it.
        Long helpdeskId = row.getLong("ID");
        try {
            listener.preInvokeForInstanceCreate(helpdeskId);
            row.set("NAME", name);
            // The new helpdesk goes last in order: with indexes 1, 2 and 3 it gets 4, and with no
            // helpdesks it gets 1.
            row.set("REORDERED_INDEX", maxIndex() + 1);
            DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
            dataObject.addRow(row);
            DataAccessUtil.getInstance().add(dataObject);
            Long threadHelpdeskId = MDHThreadLocal.getHelpdesk();
            // Only around the post hook does the thread act as the new helpdesk with these fields
            // set. The finally block clears them and restores the thread's earlier helpdesk, even
            // when the hook fails.
            creationInProcess = true;
            newHelpDeskId = helpdeskId;
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            try {
                listener.postInvokeForInstanceCreate(helpdeskId, ownedBy);
            } finally {
                creationInProcess = false;
                newHelpDeskId = null;
                MDHThreadLocal.setHelpdeskId(threadHelpdeskId);
            }
            listener.afterInstanceCreate(helpdeskId, isOldSetupMDH);
            return helpdeskId;
        } catch (Exception e) {
            // Any failure, in a hook or in the insert, runs the exception hook, deletes the row
            // with this id and rethrows the original exception.
            listener.handleExceptionForInstanceCreate(helpdeskId);
            DataAccessUtil.getInstance().delete(idCriteria(helpdeskId));
            throw e;
        }
    }

    public synchronized void updateHelpdesk(Long helpdeskId, String name) throws Exception {
        try {
            listener.preInvokeForInstanceUpdate(helpdeskId);
            DataObject dataObject = DataAccessUtil.getInstance().get("HelpDeskDetails", idCriteria(helpdeskId));
            Row row = dataObject.getFirstRow("HelpDeskDetails");
            row.set("NAME", name);
            dataObject.updateRow(row);
            DataAccessUtil.getInstance().update(dataObject);
            listener.postInvokeForInstanceUpdate(helpdeskId);
            listener.afterInstanceUpdate(helpdeskId);
        } catch (Exception e) {
            listener.handleExceptionForInstanceUpdate(helpdeskId);
            throw e;
        }
    }

    /** Deletes a helpdesk other than the default one; those after it in order move up one. */
    public synchronized void deleteHelpdesk(Long helpdeskId) throws Exception {
        // isDefaultHelpdesk treats a null id as the default, so null is rejected here too.
        if (MDHSettings.getInstance().isDefaultHelpdesk(helpdeskId)) {
            throw new IllegalArgumentException("The default helpdesk cannot be deleted");
        }
        try {
            listener.preInvokeForInstanceDelete(helpdeskId);
            // The analytics settings and REORDERED_INDEX are both read while the row still exists.
            // The settings go to the after hook and the index, for example 2 for the second of
            // four helpdesks, goes to updateHelpdeskIndex.
            HashMap<?, ?> zrConfig = getAnalyticsSettings(helpdeskId);
            DataObject dataObject = DataAccessUtil.getInstance().get("HelpDeskDetails", idCriteria(helpdeskId));
            int index = dataObject.getFirstRow("HelpDeskDetails").getInt("REORDERED_INDEX");
            DataAccessUtil.getInstance().delete(idCriteria(helpdeskId));
            listener.postInvokeForInstanceDelete(helpdeskId);
            MDHUtil.getInstance().updateHelpdeskIndex(index);
            listener.afterInstanceDelete(helpdeskId, zrConfig);
        } catch (Exception e) {
            listener.handleExceptionForInstanceDelete(helpdeskId);
            throw e;
        }
    }

    /** The helpdesk's analytics settings, read as that helpdesk; empty when there are none. */
    private static HashMap<?, ?> getAnalyticsSettings(Long helpdeskId) throws Exception {
        // The thread's helpdesk is switched so that the configuration is read for the target
        // helpdesk, then restored in finally, even on failure.
        Long threadHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            HashMap<?, ?> settings = ConfigurationInterface.getInstance().getConfiguredValues();
            return settings != null ? settings : new HashMap<>();
        } finally {
            MDHThreadLocal.setHelpdeskId(threadHelpdeskId);
        }
    }

    private static int maxIndex() throws Exception {
        // Starts at 0, so an empty table yields 0; every HelpDeskDetails row is read.
        int max = 0;
        for (Iterator<?> rows = DataAccessUtil.getInstance().get("HelpDeskDetails", null).getRows("HelpDeskDetails"); rows.hasNext(); ) {
            max = Math.max(max, ((Row) rows.next()).getInt("REORDERED_INDEX"));
        }
        return max;
    }

    private static Criteria idCriteria(Long helpdeskId) {
        return new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, QueryConstants.EQUAL);
    }
}
