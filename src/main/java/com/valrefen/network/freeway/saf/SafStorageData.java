package com.valrefen.network.freeway.saf;

/**
 * Carried by an offline approval until the transaction is stored: its offline request id, the id
 * it refers to, and whether it was tried online first, in which case it may have gone through and
 * is reversed when it fails.
 */
public final class SafStorageData {
    private final LocalRequestId localRequestId;
    private final String offlineRequestId;
    private final boolean requestWasAttemptedOnline;

    public SafStorageData(LocalRequestId localRequestId, String offlineRequestId, boolean requestWasAttemptedOnline) {
        this.localRequestId = localRequestId;
        this.offlineRequestId = offlineRequestId;
        this.requestWasAttemptedOnline = requestWasAttemptedOnline;
    }

    public LocalRequestId localRequestId() {
        return localRequestId;
    }

    public String offlineRequestId() {
        return offlineRequestId;
    }

    public boolean requiresReversalOnFailure() {
        return requestWasAttemptedOnline;
    }
}
