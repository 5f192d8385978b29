package com.calvodex.zrmeinteg.client.form;

/**
 * A helpdesk's upload state in memory: today's count of uploads and its day of month, the
 * log-checker count, the re-attempt flag and the type of the running upload.
 */
public class ZRInstantSyncForm {

    private int zrLogCheckerCount;
    private Boolean reAttemptStatus = Boolean.FALSE;
    private int zrUploadingDate;
    private int zrUploadingCount;
    private String uploadType;

    public int getZrLogCheckerCount() {
        return zrLogCheckerCount;
    }

    public void setZrLogCheckerCount(int zrLogCheckerCount) {
        this.zrLogCheckerCount = zrLogCheckerCount;
    }

    public Boolean getReAttemptStatus() {
        return reAttemptStatus;
    }

    public void setReAttemptStatus(boolean reAttemptStatus) {
        this.reAttemptStatus = reAttemptStatus;
    }

    public int getZrUploadingDate() {
        return zrUploadingDate;
    }

    public int getZrUploadingCount() {
        return zrUploadingCount;
    }

    public void setInstantSyncDetails(int count, int dayOfMonth) {
        zrUploadingCount = count;
        zrUploadingDate = dayOfMonth;
    }

    public String getUploadType() {
        return uploadType;
    }

    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }
}
