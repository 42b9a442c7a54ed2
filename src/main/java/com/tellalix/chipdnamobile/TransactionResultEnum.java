package com.tellalix.chipdnamobile;

/**
 * How a transaction ended: the TRANSACTION_RESULT reported for it.
 */
enum TransactionResultEnum {
    Approved,
    PartialApproval,
    Declined
}
