package com.valrefen.poilib;

/**
 * Numeric error codes. Every value used in the switch below must stay distinct, because duplicate
 * case labels do not compile.
 */
public final class ErrorCodes {

    private ErrorCodes() { }

    public static final int EMV_APPLICATION_BLOCKED = 3124;
    public static final int CARD_BLOCKED = 3125;
    public static final int CHIP_DECLINE = 3126;
    public static final int BAD_CARD = 3127;
    public static final int DEVICE_TIMEOUT = 3128;
    public static final int BAD_REQUEST = 3129;
    public static final int DRIVER_ERROR = 3130;
    public static final int OFFLINE = 3131;
    public static final int INVALID_PIN = 3132;
    public static final int USER_CANCELLED = 3133;
    public static final int CARD_REMOVED_PREMATURELY = 3134;
    public static final int UNKNOWN_ERROR = 3135;
    public static final int INTERNAL_ERROR = 3136;

    /**
     * Returned if the transaction is aborted by the user or the terminal
     * application. (e.g. user transaction timeout, error in terminal
     * application, etc)
     */
    public static final int ABORTED = 3137;
    public static final int HOST_DECLINE = 3138;

    public static final int VOICE_AUTH = 3139;
    /**
     * Returned if the requested functionality is not supported by the connected
     * device.
     */
    public static final int NOT_SUPPORTED = 3140;

    /**
     * Generic error code, used whenever POSLib wants to report to PosLibClient that
     * some error happened that it is not resolvable
     */
    public static final int GENERIC_ERROR = 3012;

    /**
     * Some SDK settings do not allow a request requiring full EMV processing
     */
    public static final int AUTH_NOT_ALLOWED = 3007;

    /**
     * signature capture required
     */
    public static final int SIGNATURE_REQUEST = 3028;

    /**
     * The device did not finish the current command before the lane timed out.
     */
    public static final int LANE_TIMEOUT = 3030;

    /**
     * The device is already running a command from a different process and cannot complete
     * execution of the requested command. (e.g. running 2 single msr tests concurrently, initial
     * device pairing, etc)
     */
    public static final int DEVICE_BUSY = 3141;

    /** POSLib did not receive a response for request */
    public static final int LIB_NO_RESPONSE = 3102;

    /**
     * Bad MAC reported by the Device protocol.
     */
    public static final int BAD_MAC = 3142;

    /**
     * Returned if there is an error attaching to an external device. (e.g. USB
     * Plugged in but app is not running for this UsbDevice, server device/processing
     * error, etc)
     */
    public static final int DEVICE_ERROR = 3121;

    /**
     * Returned if a tap/swipe/insert is required but no device is connected or
     * found.
     */
    public static final int NO_DEVICE_ATTACHED = 3120;
    /**
     * Returned for any network error that can not be resolved.
     */
    public static final int NETWORK_ERROR = 3122;
    /**
     * Returned when not able to retrieve the token from CD server
     */
    public static final int TOKEN_ERROR = 3123;
    /**
     * Sdk Error
     */
    public static final int CHANNEL_BROKEN = 8004;

    public static final int OPERATION_TIMEOUT = 8003;
    /**
     * The request is rejected by POS because a user-initiated flow is already in progress
     */
    public static final int LANE_ALREADY_OPENING = 8007;

    /**
     * The error code indicate that {@link POSFlowOverride} rejected the plain text data request.
     * The {@link POSFlowOverride#customStringData(String)} or
     * {@link POSFlowOverride#customStringDataWithCheckSum(String)} method should not be called
     * when the error is present
     */
    public static final int POS_FLOW_OVERRIDE = 8006;
    /**
     * POSLib does not support AIDs selection in a pos flow override.
     * Rejecting when an AID is passed. The AID template is EMV TLV tag 9F06.
     */
    public static final int POS_AID_SELECTION_NOT_SUPPORTED = 8008;

    /*
     *  \/ \/ \/ Default Decisions \/ \/ \/
     */
    public static String getDefaultDecision(int errorCode) {
        // Only the four codes listed below default to REJECT. Every other number, including
        // unknown ones, gives ERROR.
        return isRejectDecisionByDefault(errorCode) ? "REJECT" : "ERROR";
    }
    public static boolean isRejectDecisionByDefault(final int errorCode) {
        switch (errorCode) {
            case CHIP_DECLINE:
            case ABORTED:
            case USER_CANCELLED:
            case CARD_REMOVED_PREMATURELY:
                return true;
            default:
                return false;
        }
    }

    /**
     * Narrower than the reject default: CHIP_DECLINE and CARD_REMOVED_PREMATURELY are rejects but
     * not cancellations.
     */
    public static boolean isCancellationErrorCode(final int errorCode) {
        return ErrorCodes.USER_CANCELLED == errorCode || ErrorCodes.ABORTED == errorCode;
    }
}
