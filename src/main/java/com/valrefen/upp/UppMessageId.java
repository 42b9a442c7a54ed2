package com.valrefen.upp;

/**
 * Identifies a UPP message by the two ASCII digits that follow STX in its frame. toString gives
 * the header as it is framed, e.g. "24.".
 */
public enum UppMessageId {
    OFFLINE("00", 0),
    SET_PAYMENT_REQ("04", 0),
    UNIT_DATA_REQUEST("07", 10),
    HEALTH_CHECK("08", 10),
    CARD_STATUS("09", 0),
    STATUS("11", 0),
    AMOUNT("13", 0),
    TRANS_TYPE("14", 0),
    SOFT_RESET("15", 0),
    CLESS_MODE("16", 0),
    HEARTBEAT("17", 0),
    SIGNATURE("20", 0),
    NUM_INPUT("21", 0),
    CARD_READ("23", 0),
    FORM_ENTRY("24", 0),
    TERMS_AND_COND("25", 0),
    VARIABLE_WRITE("28", 10),
    VARIABLE_READ("29", 10),
    PIN_ENTRY("31", 0),
    EMV_MESSAGE("33", 0),
    ENC_READ("41", 0),
    DYNAMIC_MANUAL_ENTRY("42", 0),
    VAS("44", 0),
    CONFIG_WRITE("60", 10),
    CONFIG_READ("61", 10),
    FILE_WRITE("62", 0),
    GET_FILE_CONTENTS("65", 0),
    UPDATE_FORM("70", 0),
    P2PE_ENABLE("76", 0),
    SAVE_RESTORE_STATE("56", 0),
    BARCODE_SET("94", 0),
    BARCODE_GET("95", 0),
    LOAD_KEY("66", 10),
    MAC("68", 10),
    REBOOT("97", 0),
    UNKNOWN("??", 0);

    private final String code;
    private final int responseTimeoutSecs;

    UppMessageId(final String code, final int responseTimeoutSecs) {
        this.code = code;
        this.responseTimeoutSecs = responseTimeoutSecs;
    }

    /**
     * The two ASCII digits of the id.
     */
    public String getCode() {
        return code;
    }

    /**
     * Seconds within which the device must answer once the message is acknowledged; zero or less
     * means no answer is awaited.
     */
    public int getResponseTimeoutSecs() {
        return responseTimeoutSecs;
    }

    /**
     * Reads the id from the two ASCII digits at offset; an id not listed here is UNKNOWN.
     */
    public static UppMessageId getId(final byte[] message, final int offset) {
        if (message != null && message.length >= offset + 2) {
            final String code = new String(message, offset, 2, UppConstants.UPP_CHARSET);
            for (final UppMessageId id : values()) {
                if (id.code.equals(code)) {
                    return id;
                }
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return code + ".";
    }
}
