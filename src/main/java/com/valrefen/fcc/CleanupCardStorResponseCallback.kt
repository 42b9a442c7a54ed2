/*
 * Wraps a card-store response callback so that, after either outcome is delivered, the executor's
 * cleanupTransactionData runs once the wrapped callback has returned.
 */
package com.valrefen.fcc

class CleanupCardStorResponseCallback(
    private val cardStorResponseCallback: CardStorResponseCallback,
    private val executor: FccLaneExecutor
) : CardStorResponseCallback {
    override fun onSuccess(response: CardStorSuccessResponse) {
        cardStorResponseCallback.onSuccess(response)
        executor.cleanupTransactionData()
    }

    override fun onFailure(response: CardStorFailureResponse) {
        cardStorResponseCallback.onFailure(response)
        executor.cleanupTransactionData()
    }
}
