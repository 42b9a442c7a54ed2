package com.tellalix.chipdnamobile;

/**
 * A transaction request that cannot be built or changed.
 */
class TransactionException extends Exception {
    private final TransactionErrorCode errorCode;

    TransactionException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = null;
    }

    TransactionException(TransactionErrorCode errorCode) {
        super(errorCode.getErrorString());
        this.errorCode = errorCode;
    }

    /** The error to report for this, when there is one. */
    TransactionErrorCode getErrorCode() {
        return errorCode;
    }
}
