package com.valrefen.network.freeway.saf;

/**
 * Whether a replay holds a stored record.
 */
public enum SafLockStatus {
    SAFLS_UNLOCKED,
    SAFLS_LOCKED
}
