package com.valrefen.poilib;

/**
 * PoiDeviceProgressMessage: Progress messages for the card flow including display/pin/card/outcome messages.
 */
@SuppressWarnings("unused")
public enum PoiDeviceProgressMessage {
    WAITING_FOR_CARD,
    SWIPE_DETECTED,
    /**
     * User selects debit or credit.
     */
    DEBIT_CREDIT_SELECTION,
    /**
     * Card inserted into chip reader.
     */
    CARD_INSERT_DETECTED,
    TAP_DETECTED,
    CARD_SHOULD_BE_REMOVED,
    CHIP_CARD_REINSERT_REQUIRED,
    SWIPE_MAG_CARD,
    SWIPE_ERROR_TRY_AGAIN,
    BAD_CONTACTLESS_READ,
    SWIPE_ERROR_BAD_SWIPE_THRESHOLD_EXCEEDED,
    INVALID_PIN,
    CHIP_CARD_MUST_BE_INSERTED,
    CONTACTLESS_APPLICATION_BLOCKED_PLEASE_INSERT,
    CARD_REMOVED,
    SERVER_COMMUNICATION_STARTED,
    SERVER_COMMUNICATION_ENDED,
    APPROVED,
    DECLINED,
    CANCELLED,
    APPROVED_REMOVE_CARD,
    DECLINED_REMOVE_CARD,
    CANCELLED_REMOVE_CARD,
    POS_DISPLAY,
    WAITING_FOR_PIN_ENTRY,
    SEE_PHONE_WAITING_FOR_CARD,
    WAITING_FOR_TIP,
    ENTER_TIP_AMOUNT,
    WAITING_FOR_CASHBACK,
    ENTER_CASHBACK_AMOUNT,
    AID_SELECTION,
    TAP_CARD_AGAIN,
    IDLE;

    /**
     * Turns a failure error code into the best matching progress message.
     * <p>
     * Most errors are treated the same (as declined), with the exception
     * of the cancellation codes, which show up as CANCELLED.
     * </p>
     * @param errCode the error code to check
     * @return CANCELLED for the cancellation codes, DECLINED otherwise
     */
    public static PoiDeviceProgressMessage fromFailureErrorCode(final int errCode) {
        // Only these two codes map to CANCELLED. Every other value, including 0 and negative
        // codes, is reported as DECLINED, so any further cancellation code has to be added to this
        // check.
        if (errCode == ErrorCodes.USER_CANCELLED || errCode == ErrorCodes.ABORTED) {
            return CANCELLED;
        }

        return DECLINED;
    }
}
