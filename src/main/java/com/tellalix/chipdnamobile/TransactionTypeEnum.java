package com.tellalix.chipdnamobile;

/**
 * The TRANSACTION_TYPE of a transaction.
 */
enum TransactionTypeEnum {
    SALE,
    REFUND,
    ACCOUNT_VERIFICATION
}
