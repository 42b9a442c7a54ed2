/*
 * Checked exception carrying one ConfigurationErrorCode. Its message is that code's error string,
 * so a null code fails in the constructor.
 */
package com.tellalix.chipdnamobile;

/**
 * The PIN pad refused to be configured.
 */
class ConfigurationException extends Exception {
    private final ConfigurationErrorCode errorCode;

    ConfigurationException(ConfigurationErrorCode errorCode) {
        super(errorCode.getErrorString());
        this.errorCode = errorCode;
    }

    ConfigurationErrorCode getErrorCode() {
        return errorCode;
    }
}
