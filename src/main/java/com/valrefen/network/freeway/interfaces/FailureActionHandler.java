package com.valrefen.network.freeway.interfaces;

/**
 * Handed to the error callbacks so they can ask whether a failed transaction may be approved
 * offline.
 */
public interface FailureActionHandler {
    /**
     * Checks the offline rules for the transaction; the reason for a refusal is kept as the
     * offline message.
     */
    boolean canApproveOffline();

    String getOfflineMessage();
}
