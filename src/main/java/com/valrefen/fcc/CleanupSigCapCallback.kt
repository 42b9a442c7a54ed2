/*
 * Wraps a signature capture callback. Received data or a failure goes unchanged to the wrapped
 * callback, and the executor's cleanupTransactionData runs only after that callback returns.
 */
package com.valrefen.fcc

import com.valrefen.fcc.sigcap.SigCapCallback
import com.valrefen.poilib.sigcap.SigCapResponse

class CleanupSigCapCallback(
    private val sigCapCallback: SigCapCallback,
    private val executor: FccLaneExecutor
) : SigCapCallback {
    override fun onDataReceived(data: SigCapResponse) {
        sigCapCallback.onDataReceived(data)
        executor.cleanupTransactionData()
    }

    override fun onFailure(message: String?, e: Exception?) {
        sigCapCallback.onFailure(message, e)
        executor.cleanupTransactionData()
    }
}
