package com.valrefen.upp;

import java.nio.charset.StandardCharsets;

/**
 * Fixed payloads of the UPP messages the driver sends. Each is the data that follows the "NN."
 * header of its message id.
 */
public final class UppMessageConstants {
    private UppMessageConstants() { }

    public static final byte[] EMPTY_PAYLOAD = new byte[0];

    /** SOFT_RESET: stop whatever the device is doing and go to its idle screen. */
    public static final byte[] SOFT_RESET_STOP_ACTION_PAYLOAD = ascii("8");
    /** SOFT_RESET: cancel the transaction and keep the current screen. */
    public static final byte[] SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN = ascii("0");
    /** SOFT_RESET: clear the line items shown on the device. */
    public static final byte[] SOFT_RESET_CLEAR_LINE_ITEM_PAYLOAD = ascii("9");

    /** OFFLINE: the POS takes the device offline (reason code 0000). */
    public static final byte[] OFFLINE_CONNECT_PAYLOAD = ascii("0000");
    /** P2PE_ENABLE: turn point-to-point encryption on. */
    public static final byte[] P2PE_ENABLE_PAYLOAD = ascii("1");
    /** BARCODE_SET: turn the barcode module on. */
    public static final byte[] BARCODE_ON = ascii("01");
    /** NUM_INPUT: prompt for a custom tip amount. */
    public static final byte[] CUSTOM_TIP_PAYLOAD = ascii("0TIP_AMOUNT");

    /** PIN_ENTRY encryption key selectors. */
    public static final String PIN_ENTRY_DEFAULT = "0";
    public static final String PIN_ENTRY_AMEX = "1";

    /** VAS sub-commands. */
    public static final byte[] ENABLE_VAS = ascii("60");
    public static final byte[] DISABLE_VAS = ascii("61");
    public static final byte[] READ_VAS_DATA = ascii("62");
    public static final byte[] CLEAR_MERCHANT_LIST_RBA = ascii("63");
    public static final byte[] CLEAR_MERCHANT_LIST_UPP = ascii("63\u001c");
    public static final byte[] VAS_ONLY_MODE = ascii("640");
    public static final byte[] DUAL_VAS_MODE = ascii("641");
    public static final byte[] SINGLE_VAS_MODE = ascii("642");
    public static final byte[] PAY_ONLY_VAS_MODE = ascii("643");

    private static byte[] ascii(final String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
