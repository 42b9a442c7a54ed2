package com.valrefen.network.freeway;

/**
 * What to do with a transaction whose exchange with Freeway failed.
 */
public enum FailureAction {
    /** Send it again with the next attempt number. */
    RETRY_ACTION,
    /** Give it up, reversing it when it may have gone through. */
    ABORT_ACTION,
    /** Approve it offline and store it for replay. */
    APPROVE_OFFLINE_ACTION,
    /** Approve it and leave it to the POS to keep. */
    POS_STORED
}
