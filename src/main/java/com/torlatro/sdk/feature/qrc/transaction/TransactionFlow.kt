/*
 * Pairs one transaction state with the transaction that reported it.
 */
package com.torlatro.sdk.feature.qrc.transaction

internal data class TransactionFlow(
    val state: QrcTransactionInternal.State,
    val transaction: QrcTransaction? = null
)
