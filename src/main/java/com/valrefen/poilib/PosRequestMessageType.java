/*
 * Lists the request kinds a PosRequestMessage carries: lane and device control, card reads and
 * payment steps, configuration and file writes, tip and DCC prompts, displays and line items,
 * signature capture, message sending and printing.
 */
package com.valrefen.poilib;

/**
 * The requests the POS side queues for a device state machine.
 */
public enum PosRequestMessageType {
    OPEN_LANE,
    CLOSE_LANE,
    REBOOT,
    POLL_DEVICE,
    DEVICE_INFO,
    DEVICE_REMOVED,
    DEVICE_FILES_INFO,
    CANCEL,
    CARD_READ,
    PAYMENT,
    CONTINUE_PAYMENT,
    AUTHORIZATION,
    VERIFY_TRANSACTION_RESPONSE,
    CALCULATE_MAC_FOR_REQUEST,
    CONFIG,
    READ_CONFIG,
    EMV_CONFIG,
    FILE_WRITE,
    PROMPT_TIP,
    PROMPT_DCC,
    DCC_RATES_REQUEST,
    DCC_RATES_RESPONSE,
    VAS_SETUP,
    SHOW_DISPLAY,
    LINE_ITEM,
    LINE_ITEM_UPDATED,
    SIG_CAP,
    SEND_MESSAGE,
    PRINT
}
