/*
 * Wraps the caller's FCC response callback so that each outcome is forwarded and then followed by
 * transaction cleanup. A success is first finalized through the executor's api. If that throws,
 * the success becomes a failure and goes through this class's own onFailure, which drops any SaF
 * data before notifying the caller. Successes are PIN-scrubbed before delivery and may start a
 * followup.
 */
package com.valrefen.fcc

import java.util.UUID

internal class CleanupFccResponseCallback(
    private val fccCallbacks: FccCallbacks,
    private val executor: FccLaneExecutor
) : FccResponseCallback {
    override fun onFailure(response: FccFailureResponse) {
        // The POI could not complete the SaF transaction, so drop its SaF data to keep it from being replayed
        response.result.res?.safData?.let {
            executor.logger.d(
                "SaF transaction could not be completed by the POI for: ${it.localRequestId() ?: ""} | " +
                        "${it.offlineRequestId() ?: ""}" +
                        " due to error code ${response.errorCode()}. Will not be eligible for replay."
            )
            response.result.res?.safData = null
        }
        fccCallbacks.responseCallback.onFailure(response)
        executor.cleanupTransactionData()
    }

    override fun onSuccess(response: FccSuccessResponse) {
        try {
            response.result.res?.safData?.let {
                executor.logger.d("Finalizing SaF transaction in database for: ${it.localRequestId() ?: ""} | ${it.offlineRequestId() ?: ""}.")
            }
            executor.api.finalizeTransaction(response.result.req, response.result.res)
        } catch (e: Exception) {
            // Any exception from the finalize step becomes an ERROR failure with code 8005 that
            // wraps the cause. The return keeps the success callback and the followup from also
            // running.
            val ex = FccLaneOperationFailedException("Failed to SaF transaction", e, FccDecision.ERROR, 8005)
            onFailure(
                FccFailureResponse(
                    UUID.fromString(response.result.req.posSyncId.guid), ex, response.result
                )
            )
            return
        }
        fccCallbacks.responseCallback.onSuccess(executor.scrubPinData(response))
        executor.cleanupTransactionData()
        if (executor.shouldFollowup(response)) {
            // The followup runs on the executor's thread pool after the caller is notified, and it
            // asserts the response is non-null.
            executor.executorService.submit {
                executor.handleFollowup(response.result.req, response.result.res!!,response.result.followupChipData)
            }
        }
    }
}
