/*
 * Three transaction kinds that getTransactionType derives from a host response.
 */
package com.valrefen.fcc.receipt

enum class TransactionType {
    SALE, AUTH, REFUND
}
