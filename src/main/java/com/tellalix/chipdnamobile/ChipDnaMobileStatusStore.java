/*
 * Keeps one process-wide ChipDnaMobile status in static fields. setStatus writes it under the
 * class monitor and logs it, getStatus reads the field directly, and describeStatus turns the
 * current value into an upper-case label for logging.
 */
package com.tellalix.chipdnamobile;

import timber.log.Timber;

/**
 * Holds the current ChipDnaMobile status.
 */
class ChipDnaMobileStatusStore {
    static Object stateLock = new Object();
    static ChipDnaMobileStatusEnum status = ChipDnaMobileStatusEnum.Idle;

    static ChipDnaMobileStatusEnum getStatus() {
        return status;
    }

    /**
     * Synchronized on the class object, so concurrent setters run one at a time. The log line
     * calls describeStatus, which reads the static field and so reports the value just written;
     * passing null makes that switch throw a NullPointerException after the field is already set.
     */
    static synchronized void setStatus(ChipDnaMobileStatusEnum status) {
        ChipDnaMobileStatusStore.status = status;
        Timber.i("Set: %s", describeStatus());
    }

    /**
     * Reads the static field rather than taking an argument. Any constant without a case below,
     * rather than only an unset value, falls through to UNINITIALIZED.
     */
    static String describeStatus() {
        switch (status) {
            case Idle:
                return "IDLE";
            case UpdatingFromTMS:
                return "UPDATING_FROM_TMS";
            case ConnectingToPinPad:
                return "CONNECTING_TO_PIN_PAD";
            case UpdatingPinPadConfiguration:
                return "UPDATING_PIN_PAD_CONFIGURATION";
            case UpdatingPinPadFirmware:
                return "UPDATING_PIN_PAD_FIRMWARE";
            case ProcessingTransaction:
                return "PROCESSING_TRANSACTION";
            case CheckingPinPadConfiguration:
                return "CHECKING_PIN_PAD_CONFIGURATION";
            case GettingCardDetails:
                return "GETTING_CARD_DETAILS";
            default:
                return "UNINITIALIZED";
        }
    }
}
