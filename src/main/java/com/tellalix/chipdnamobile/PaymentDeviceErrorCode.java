/*
 * Defines the PIN pad error codes as a fixed set of shared constants, each passing its own name as
 * the error string to AbstractChipDnaMobileErrorCode. Because the constructor is private, no other
 * instances can be made outside this class. PaymentDeviceException takes one of these constants
 * and uses its string as the message.
 */
package com.tellalix.chipdnamobile;

/**
 * Errors of the PIN pad itself: its link, state and commands.
 */
final class PaymentDeviceErrorCode extends AbstractChipDnaMobileErrorCode {
    /**
     * Each constant's string equals its field name, e.g. TimeOut gives "TimeOut", which
     * PaymentDeviceException then uses as its message.
     */
    static final PaymentDeviceErrorCode ConnectionFailed = new PaymentDeviceErrorCode("ConnectionFailed");
    static final PaymentDeviceErrorCode PinPadInformationUnavailable = new PaymentDeviceErrorCode("PinPadInformationUnavailable");
    static final PaymentDeviceErrorCode TimeOut = new PaymentDeviceErrorCode("TimeOut");
    static final PaymentDeviceErrorCode InvalidDevice = new PaymentDeviceErrorCode("InvalidDevice");
    static final PaymentDeviceErrorCode BluetoothNotSupported = new PaymentDeviceErrorCode("BluetoothNotSupported");
    static final PaymentDeviceErrorCode DeviceBusy = new PaymentDeviceErrorCode("DeviceBusy");
    static final PaymentDeviceErrorCode BluetoothNotEnabled = new PaymentDeviceErrorCode("BluetoothNotEnabled");
    static final PaymentDeviceErrorCode DeviceNotPaired = new PaymentDeviceErrorCode("DeviceNotPaired");
    static final PaymentDeviceErrorCode General = new PaymentDeviceErrorCode("General");
    static final PaymentDeviceErrorCode UnsupportedFirmwareVersion = new PaymentDeviceErrorCode("UnsupportedFirmwareVersion");
    static final PaymentDeviceErrorCode HardwareError = new PaymentDeviceErrorCode("HardwareError");
    static final PaymentDeviceErrorCode UnsupportedCommand = new PaymentDeviceErrorCode("UnsupportedCommand");
    static final PaymentDeviceErrorCode InvalidState = new PaymentDeviceErrorCode("InvalidState");
    static final PaymentDeviceErrorCode UnableToStartGetCardDetails = new PaymentDeviceErrorCode("UnableToStartGetCardDetails");

    private PaymentDeviceErrorCode(String errorString) {
        super(errorString);
    }
}
