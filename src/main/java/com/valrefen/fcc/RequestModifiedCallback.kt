package com.valrefen.fcc

import com.valrefen.network.freeway.TransactionRequest

/**
 * Told when the payment changed the transaction request (e.g. a tip or cashback added) before it
 * goes to Freeway.
 */
interface RequestModifiedCallback {
    fun onTransactionRequestUpdated(request: TransactionRequest)
}
