/*
 * Wraps a raw card data callback. Both onSuccess and onFailure forward their arguments unchanged,
 * then call the executor's cleanupTransactionData after the wrapped call returns.
 */
package com.valrefen.fcc

import com.valrefen.poilib.RawCardData

class CleanupRawCardDataCallback(
    private val rawCardDataCallback: RawCardDataCallback,
    private val executor: FccLaneExecutor
) : RawCardDataCallback {
    override fun onSuccess(data: RawCardData) {
        rawCardDataCallback.onSuccess(data)
        executor.cleanupTransactionData()
    }

    override fun onFailure(message: String?, e: Exception?) {
        rawCardDataCallback.onFailure(message, e)
        executor.cleanupTransactionData()
    }
}
