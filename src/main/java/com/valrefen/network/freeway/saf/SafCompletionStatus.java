package com.valrefen.network.freeway.saf;

/**
 * Whether a stored record still has to be replayed.
 */
public enum SafCompletionStatus {
    SAFCS_INCOMPLETE,
    SAFCS_COMPLETE
}
