package com.tellalix.chipdnamobile;

/**
 * What the gateway reported about an earlier transaction, used in place of the current card
 * data when the transaction details are built for it.
 */
class TransactionInfo {
    final TransactionDetails details;

    TransactionInfo(TransactionDetails details) {
        this.details = details;
    }
}
