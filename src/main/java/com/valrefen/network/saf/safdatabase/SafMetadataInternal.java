package com.valrefen.network.saf.safdatabase;

import com.valrefen.network.freeway.saf.SafMetadata;

/**
 * The store-and-forward metadata with its updates.
 */
interface SafMetadataInternal extends SafMetadata {
    void updateConsecutiveOfflineApprovalCount(int count);

    void updateLastSuccessfulOnlineRequestTimestamp(long timestamp);

    void updateLastSafReplayTimestamp(long timestamp);

    /** Holds replays back until this time. */
    void updateSafReplayShortCircuitRetryAfterTimestamp(long timestamp);

    void updateLastSafMaintenanceTimestamp(long timestamp);
}
