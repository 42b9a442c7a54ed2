package com.valrefen.network.freeway.saf;

import com.valrefen.logger.Logger;

import java.math.BigDecimal;

/**
 * The stored requests as the replay engine sees them.
 */
public interface SafDatabase {
    void setLogger(Logger logger);

    /** Removes the finished records and those given up that are older than the config allows. */
    void performMaintenance(SafMaintenanceConfig maintenanceConfig);

    /** The row ids of records due for replay, oldest first, at most replayCount of them. */
    Long[] getRecordsToReplay(int retryCount, int declineRetryCount, int replayCount);

    SafRequestRecord getRecord(long rowId);

    String getRequestId(long rowId);

    /** Locks a record for its replay; a record already locked gives SAF_ERROR_LOCK_BROKEN. */
    BundledSafResponse lockRecord(long rowId);

    /** Stores the outcome of a replay and unlocks the record. */
    void unlockRecord(long rowId, LockHandle lockHandle, SafReplayResultData resultData);

    SafRequestRecord getReplayStatusById(String safRequestId);

    SafRecordCounts getSafRecordCounts(int retryCount, int declineRetryCount);

    /** The amount of the records of a group still to be replayed. */
    BigDecimal getMonetaryValue(MonetaryValueGroup group);

    MonetaryValueGroups getMonetaryValueGroups();
}
