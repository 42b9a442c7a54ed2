package com.tellalix.chipdnamobile;

/**
 * Why the IDTech reader's configuration could not be built or read.
 */
enum IdTechConfigurationErrorCode {
    FAILED_TO_RETRIEVE_DEVICE_CONFIGURATION,
    INVALID_TERMINAL_MAJOR_CONFIGURATION,
    MISSING_REQUIRED_CONFIGURATION_DATA,
    INVALID_CONFIGURATION_DATA
}
