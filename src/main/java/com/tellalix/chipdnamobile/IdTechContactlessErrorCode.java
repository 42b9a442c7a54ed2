package com.tellalix.chipdnamobile;

/**
 * The reader's contactless error codes (tag DFEE02) that the callbacks act on.
 */
enum IdTechContactlessErrorCode {
    CARD_RETURNED_ERROR_STATUS((byte) 0x20),
    CARD_GENERATED_AAC((byte) 0x21),
    UNSUPPORTED_CARD((byte) 0x29);

    private final byte value;

    IdTechContactlessErrorCode(byte value) {
        this.value = value;
    }

    byte getValue() {
        return value;
    }
}
