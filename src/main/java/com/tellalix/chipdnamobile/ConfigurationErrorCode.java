/*
 * Fixed set of error codes. The private constructor in this final class makes these three
 * constants the only instances, so they can be compared by identity.
 */
package com.tellalix.chipdnamobile;

/**
 * Why the PIN pad could not be configured.
 */
final class ConfigurationErrorCode extends AbstractChipDnaMobileErrorCode {
    static final ConfigurationErrorCode DeviceBusy = new ConfigurationErrorCode("DeviceBusy");
    static final ConfigurationErrorCode IncompatibleDeviceConfiguration = new ConfigurationErrorCode("IncompatibleDeviceConfiguration");
    static final ConfigurationErrorCode FirmwareFileParsingFailed = new ConfigurationErrorCode("FirmwareFileParsingFailed");

    private ConfigurationErrorCode(String errorString) {
        super(errorString);
    }
}
