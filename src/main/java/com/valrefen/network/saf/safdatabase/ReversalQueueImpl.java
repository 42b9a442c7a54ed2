/*
 * Persists at most one pending reversal as separate preference entries and sends it through
 * InternalApi when asked. It counts failures until the retry limit moves the reversal into the SaF
 * store through storeAndForward.storeReversalForExecution. addReversalToQueue writes the entries
 * and attemptPendingReversal reads them back into a RequestBundle. clearQueue removes them after a
 * success, after the handoff to SaF, or when they cannot be read. The same preference file also
 * holds the store-and-forward timestamps and the run of offline approvals, read with 0 as the
 * default when never written. The queue methods are synchronized on this object; the metadata
 * accessors are not.
 */
package com.valrefen.network.saf.safdatabase;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrefen.network.freeway.PosSyncId;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.SoapSerializer;
import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.interfaces.InternalApi;
import com.valrefen.network.freeway.saf.ReversalQueue;
import com.valrefen.network.freeway.saf.StoreAndForward;

import java.net.URL;

/**
 * Keeps one pending reversal and the store-and-forward metadata in shared preferences, so both
 * survive a restart. A reversal that still fails after the retry limit is stored in SaF for replay.
 */
class ReversalQueueImpl implements ReversalQueue, SafMetadataInternal {
    /**
     * The REVERSAL_ keys together describe the one queued reversal, and queueing another
     * overwrites all of them.
     */
    private static final String PREFERENCES = "com.valrefen.network.saf";
    private static final String REVERSAL_URL = "reversalUrl";
    private static final String REVERSAL_REQUEST = "reversalRequest";
    private static final String REVERSAL_POS_SYNC_ID = "reversalPosSyncId";
    private static final String REVERSAL_ATTEMPT_NUM = "reversalAttemptNum";
    private static final String REVERSAL_FAILURES = "reversalFailures";
    private static final String CONSECUTIVE_OFFLINE_APPROVALS = "consecutiveOfflineApprovals";
    private static final String LAST_ONLINE_SUCCESS = "lastSuccessfulOnlineRequest";
    private static final String LAST_REPLAY = "lastSafReplay";
    private static final String SHORT_CIRCUIT_UNTIL = "safReplayShortCircuitRetryAfter";
    private static final String LAST_MAINTENANCE = "lastSafMaintenance";

    private final SharedPreferences preferences;
    private final StoreAndForward storeAndForward;
    /**
     * At this many failures, or more, the reversal is handed to SaF.
     */
    private final int retryLimit;

    ReversalQueueImpl(Context context, StoreAndForward storeAndForward, int retryLimit) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.storeAndForward = storeAndForward;
        this.retryLimit = retryLimit;
    }

    @Override
    public synchronized boolean attemptPendingReversal(InternalApi api) {
        RequestBundle reversal = readQueuedReversal();
        if (reversal == null) {
            // An empty queue, or an entry that could not be read, counts as nothing left to
            // reverse.
            return true;
        }
        try {
            api.makeReversalRequest(reversal);
            clearQueue();
            return true;
        } catch (Exception e) {
            int failures = preferences.getInt(REVERSAL_FAILURES, 0) + 1;
            // Each failure also bumps the stored attempt number, so the next try is sent as
            // attempt n + 1; apply writes in the background.
            preferences.edit().putInt(REVERSAL_FAILURES, failures).putInt(REVERSAL_ATTEMPT_NUM, reversal.getPosSyncAttemptNum() + 1).apply();
            api.getLogger().w("Pending reversal failed " + failures + " time(s) for PosSyncID: " + reversal.getPosSyncId());
            // With a limit of 3, the first and second failures return false and leave the reversal
            // queued, and the third stores it in SaF and clears the queue.
            if (failures < retryLimit) {
                return false;
            }
            try {
                storeAndForward.storeReversalForExecution(reversal);
                clearQueue();
                return true;
            } catch (Exception storeFailure) {
                api.getLogger().e("Failed to SaF pending reversal!", storeFailure);
                // The failure count stays at the limit, so the next failed attempt tries the SaF
                // handoff again.
                return false;
            }
        }
    }

    private RequestBundle readQueuedReversal() {
        String request = preferences.getString(REVERSAL_REQUEST, null);
        if (request == null) {
            return null;
        }
        try {
            // A missing PosSyncID or attempt number falls back to null or 1, while a missing or
            // malformed URL or an unparsable request throws and is handled below.
            RequestBundle bundle = new RequestBundle(new URL(preferences.getString(REVERSAL_URL, null)),
                    SoapSerializer.getInstance().deserializeSoap(TransactionRequest.class, request),
                    new PosSyncId(preferences.getString(REVERSAL_POS_SYNC_ID, null)),
                    preferences.getInt(REVERSAL_ATTEMPT_NUM, 1),
                    true);
            return bundle;
        } catch (Exception e) {
            // An entry that cannot be rebuilt is removed, so it does not block later requests.
            clearQueue();
            return null;
        }
    }

    @Override
    public synchronized void addReversalToQueue(RequestBundle requestBundle) throws Exception {
        // The reversal is stored after SafUtil strips data from it, and the failure count restarts
        // at 0; commit writes synchronously, so the reversal is on disk before this returns.
        RequestBundle stripped = SafUtil.stripDataFromReversalsBeforeStorage(requestBundle);
        preferences.edit()
                .putString(REVERSAL_URL, stripped.getUrl().toString())
                .putString(REVERSAL_REQUEST, SoapSerializer.getInstance().serializeSoap(stripped.getRequest()))
                .putString(REVERSAL_POS_SYNC_ID, stripped.getPosSyncId().toUnmaskedString())
                .putInt(REVERSAL_ATTEMPT_NUM, stripped.getPosSyncAttemptNum())
                .putInt(REVERSAL_FAILURES, 0)
                .commit();
    }

    @Override
    public synchronized void clearQueue() {
        // Removes only the reversal keys, so the metadata in the same file stays.
        preferences.edit().remove(REVERSAL_URL).remove(REVERSAL_REQUEST).remove(REVERSAL_POS_SYNC_ID)
                .remove(REVERSAL_ATTEMPT_NUM).remove(REVERSAL_FAILURES).commit();
    }

    @Override
    public int getRetryCount() {
        // This is the configured limit, not the number of failures so far.
        return retryLimit;
    }

    @Override
    public int getConsecutiveOfflineApprovalCount() {
        return preferences.getInt(CONSECUTIVE_OFFLINE_APPROVALS, 0);
    }

    @Override
    public long getLastSuccessfulOnlineRequestTimestamp() {
        return preferences.getLong(LAST_ONLINE_SUCCESS, 0);
    }

    @Override
    public long getLastSafReplayTimestamp() {
        return preferences.getLong(LAST_REPLAY, 0);
    }

    @Override
    public long getLastSafReplayShortCircuitTimestamp() {
        return preferences.getLong(SHORT_CIRCUIT_UNTIL, 0);
    }

    @Override
    public long getLastSafMaintenanceTimestamp() {
        return preferences.getLong(LAST_MAINTENANCE, 0);
    }

    @Override
    public void updateConsecutiveOfflineApprovalCount(int count) {
        // The update methods use apply, so readers of this preferences object see the new value at
        // once but it reaches disk later.
        preferences.edit().putInt(CONSECUTIVE_OFFLINE_APPROVALS, count).apply();
    }

    @Override
    public void updateLastSuccessfulOnlineRequestTimestamp(long timestamp) {
        preferences.edit().putLong(LAST_ONLINE_SUCCESS, timestamp).apply();
    }

    @Override
    public void updateLastSafReplayTimestamp(long timestamp) {
        preferences.edit().putLong(LAST_REPLAY, timestamp).apply();
    }

    @Override
    public void updateSafReplayShortCircuitRetryAfterTimestamp(long timestamp) {
        preferences.edit().putLong(SHORT_CIRCUIT_UNTIL, timestamp).apply();
    }

    @Override
    public void updateLastSafMaintenanceTimestamp(long timestamp) {
        preferences.edit().putLong(LAST_MAINTENANCE, timestamp).apply();
    }
}
