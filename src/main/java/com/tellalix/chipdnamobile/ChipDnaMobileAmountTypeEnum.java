package com.tellalix.chipdnamobile;

/**
 * The AMOUNT_TYPE of a transaction: the amount to be charged.
 */
enum ChipDnaMobileAmountTypeEnum {
    ACTUAL_AMOUNT
}
