package com.tellalix.chipdnamobile;

/**
 * A PIN pad request that the device or its state refused.
 */
class PaymentDeviceException extends Exception {
    final PaymentDeviceErrorCode errorCode;

    PaymentDeviceException(PaymentDeviceErrorCode errorCode) {
        super(errorCode.getErrorString());
        this.errorCode = errorCode;
    }

    PaymentDeviceErrorCode getErrorCode() {
        return errorCode;
    }
}
