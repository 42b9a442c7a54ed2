package com.tellalix.chipdnamobile;

/**
 * What ChipDnaMobile is doing; ChipDnaMobileStatusStore holds the current value.
 */
enum ChipDnaMobileStatusEnum {
    Uninitialized,
    Idle,
    UpdatingFromTMS,
    ConnectingToPinPad,
    UpdatingPinPadConfiguration,
    UpdatingPinPadFirmware,
    ProcessingTransaction,
    CheckingPinPadConfiguration,
    GettingCardDetails
}
