package com.tellalix;

/**
 * How a transaction is linked to the one a TransactionLink names. No caller names a kind yet.
 */
public enum TransactionLinkType {
}
