package com.calvodex.zrmeinteg.sync;

import java.util.HashMap;

/**
 * The analytics integration's uploads as the rest of the product sees them: hands each call on to
 * DataSyncer, some under another name.
 */
public class SyncOperations {

    private static SyncOperations syncOperations = null;
    private final DataSyncer dataSyncer;

    private SyncOperations() throws Exception {
        dataSyncer = DataSyncer.getInstance();
    }

    public static synchronized SyncOperations getInstance() throws Exception {
        if (syncOperations == null) {
            syncOperations = new SyncOperations();
        }
        return syncOperations;
    }

    /** Running, Success, Failed, Scheduled or Not Scheduled. */
    public String getUploadStatus() throws Exception {
        return dataSyncer.getUploadStatus();
    }

    /** The state of the uploads, by PARAM_NAME: SyncStatus, SyncError, ... */
    public HashMap getZRDynamicValues() throws Exception {
        return dataSyncer.getZRDynamicValues();
    }

    /** True while another upload may still run today. */
    public boolean isInstantSyncCountUnderLimit() throws Exception {
        return dataSyncer.isInstantSyncCountUnderLimit();
    }

    public void doInstantSync() throws Exception {
        dataSyncer.scheduleRegularSync();
    }

    public void scheduleTheUpload(String type, String time) throws Exception {
        dataSyncer.enableSchedule(type, time);
    }

    public void doInitialSync(long fromDate) throws Exception {
        dataSyncer.doInitialSync(fromDate);
    }

    public boolean isRegualarSyncEnabled() {
        return dataSyncer.isRegualarSyncEnabled();
    }

    public void stopUploadActivities(boolean isStopAllProcess, String message, String errorMessage) throws Exception {
        dataSyncer.stopUploadActivities(isStopAllProcess, message, errorMessage);
    }

    public void updateAASyncStatus(String status, String message) throws Exception {
        dataSyncer.updateSyncStatus(status, message);
    }
}
