package com.calvodex.servicedesk.approval.util;

import com.adventnet.persistence.cache.CacheManager;

/**
 * Approvals over several levels.
 */
public class MultiLevelApprovalUtil {

    private static final MultiLevelApprovalUtil INSTANCE = new MultiLevelApprovalUtil();

    public static MultiLevelApprovalUtil getInstance() {
        return INSTANCE;
    }

    /** Forgets the cached count of approvals waiting for the user, so that it is counted anew. */
    public void dropPendingApprovalsCountCacheForUser(Long userId) {
        CacheManager.getCacheRepository().removeCachedData("PENDING_APPROVALS_COUNT_" + userId);
    }
}
