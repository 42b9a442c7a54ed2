package com.valrefen.network.freeway.saf;

/**
 * The outcome of an operation on the SaF store.
 */
public enum SafErrorCode {
    NO_ERROR,
    SAF_ERROR_REQUEST_NOT_FOUND,
    SAF_ERROR_REQUEST_NOT_VOIDABLE,
    SAF_ERROR_REQUEST_VOIDED,
    SAF_ERROR_REQUEST_PENDING,
    SAF_ERROR_LOCK_BROKEN,
    SAF_ERROR_UNKNOWN_ERROR
}
