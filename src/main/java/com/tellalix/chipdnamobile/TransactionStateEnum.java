package com.tellalix.chipdnamobile;

/**
 * Where an approved transaction stands: awaiting confirmation, confirmed or voided.
 */
enum TransactionStateEnum {
    UnCommitted,
    Committed,
    Void
}
