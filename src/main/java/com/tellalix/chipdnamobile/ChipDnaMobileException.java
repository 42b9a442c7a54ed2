package com.tellalix.chipdnamobile;

/**
 * A failure of the SDK's own storage or state.
 */
class ChipDnaMobileException extends Exception {
    ChipDnaMobileException(String message, Throwable cause) {
        super(message, cause);
    }
}
