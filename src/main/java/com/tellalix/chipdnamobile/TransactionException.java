package com.tellalix.chipdnamobile;

/**
 * A transaction request that cannot be built or changed.
 */
class TransactionException extends Exception {
    TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
