package com.calvodex.zrmeinteg.sync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

/**
 * The retention clean-up of the analytics integration (template ZRCleanUpScheduleTemplate, schedule
 * ZRCleanUpSchedule_<helpdesk>): deletes the reports rows older than the retention policy, for the
 * helpdesk of input Current_Helpdesk.
 */
public class ZRCleanUpScheduleTask implements Task {

    public void executeTask(TaskContext context) throws TaskExecutionException {
        try {
            ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().loadMDHDetails((Long) context.getProperties().get("Current_Helpdesk"));
            DataSyncer.getInstance().cleanUpRecordsInZohoReports();
        } catch (Exception e) {
            throw new TaskExecutionException("The analytics clean-up stopped: " + e, e);
        }
    }

    public void stopTask() {
    }
}
