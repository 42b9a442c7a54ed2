package com.valrefen.network.freeway.saf;

/**
 * A stored record looked up or locked in the SaF store, with the outcome of the lookup.
 */
public final class BundledSafResponse {
    private final SafErrorCode safErrorCode;
    private final SafRequestRecord safRequestRecord;
    private final LockHandle lockHandle;

    public BundledSafResponse(SafErrorCode safErrorCode, SafRequestRecord safRequestRecord, LockHandle lockHandle) {
        this.safErrorCode = safErrorCode;
        this.safRequestRecord = safRequestRecord;
        this.lockHandle = lockHandle;
    }

    public SafErrorCode getSafErrorCode() {
        return safErrorCode;
    }

    public SafRequestRecord getSafRequestRecord() {
        return safRequestRecord;
    }

    public LockHandle getLockHandle() {
        return lockHandle;
    }

    /** The Freeway request id the record got when it was replayed, if it was. */
    public String getRealRequestId() {
        return safRequestRecord == null ? null : safRequestRecord.getRealRequestId();
    }

    /** The record is still waiting to be replayed. */
    public boolean isMessageInSaf() {
        return safRequestRecord != null && safRequestRecord.getCompletionStatus() != SafCompletionStatus.SAFCS_COMPLETE;
    }
}
