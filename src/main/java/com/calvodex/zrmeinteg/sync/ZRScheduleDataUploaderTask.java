package com.calvodex.zrmeinteg.sync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.util.HashMap;

/**
 * The upload of the analytics integration (templates ZRScheduleDataUploaderTemplate): run once by
 * an upload-now or a sync from a date, and on the schedule ZRScheduleDataUploader_<helpdesk>;
 * uploads the data of the helpdesk of input Current_Helpdesk.
 */
public class ZRScheduleDataUploaderTask implements Task {

    public void executeTask(TaskContext context) throws TaskExecutionException {
        try {
            ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().loadMDHDetails((Long) context.getProperties().get("Current_Helpdesk"));
            DataSyncer.getInstance().startUploadData(new HashMap(context.getProperties()));
        } catch (Exception e) {
            throw new TaskExecutionException("The analytics upload stopped: " + e, e);
        }
    }

    public void stopTask() {
    }
}
