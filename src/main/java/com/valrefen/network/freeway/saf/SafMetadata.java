package com.valrefen.network.freeway.saf;

/**
 * What the store-and-forward keeps between runs: the run of offline approvals and the times of
 * the last online success, replay, short circuit and maintenance (epoch milliseconds, 0 = never).
 */
public interface SafMetadata {
    int getConsecutiveOfflineApprovalCount();

    long getLastSuccessfulOnlineRequestTimestamp();

    long getLastSafReplayTimestamp();

    /** The time until which replays are held back after a replay that got no answer. */
    long getLastSafReplayShortCircuitTimestamp();

    long getLastSafMaintenanceTimestamp();
}
