/*
 * Declares the SDK's own error codes as shared constants; the private constructor stops new ones
 * being made.
 */
package com.tellalix.chipdnamobile;

/**
 * Errors of the SDK itself.
 */
final class ChipDnaMobileErrorCode extends AbstractChipDnaMobileErrorCode {
    static final ChipDnaMobileErrorCode FailedToWrite = new ChipDnaMobileErrorCode("FailedToWrite");

    private ChipDnaMobileErrorCode(String errorString) {
        super(errorString);
    }
}
