package com.tellalix.chipdnamobile;

/**
 * An error the SDK reports, by the name that goes into ERRORS.
 */
abstract class AbstractChipDnaMobileErrorCode {
    private final String errorString;

    AbstractChipDnaMobileErrorCode(String errorString) {
        this.errorString = errorString;
    }

    String getErrorString() {
        return errorString;
    }

    @Override
    public String toString() {
        return errorString;
    }
}
