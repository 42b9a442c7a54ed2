/*
 * Turns a completed Freeway call into an FCC success or failure for the caller's response
 * callback. The FccResult is built first, so every outcome carries the request, the response and
 * the receipt formatter.
 */
package com.valrefen.fcc

import com.valrefen.network.freeway.RequestBundle

internal class ExecuteDirectToFreewayCallback(
    private val req: RequestBundle,
    private val executor: FccLaneExecutor,
    private val callbacks: FccCallbacks
): (FccLaneExecutor.FreewayCallCompleteEvent) -> Unit {
    override operator fun invoke(it: FccLaneExecutor.FreewayCallCompleteEvent) {
        val result = FccResult(req, it.res, executor.getCardNotPresentReceiptFormatter(req, it))
        // A failed call gives FAILURE 3031, and a success with no response gives ERROR 3025. An
        // ACCEPT decision succeeds and requires executor.id to be set. Any other decision fails
        // with the parsed decision and the response's reason code, or 3008 when that code is null.
        // Each failure uses UUID_ZERO when executor.id is null.
        if (it.success) {
            if (it.res == null) {
                val e = FccLaneOperationFailedException("Failed to get response.", null,
                    FccDecision.ERROR, 3025)
                callbacks.responseCallback.onFailure(FccFailureResponse(executor.id ?: FccLaneExecutor.UUID_ZERO, e, result))
                return
            }
            when (FccDecision.parse(it.res!!.decision())) {
                FccDecision.ACCEPT -> callbacks.responseCallback.onSuccess(
                    FccSuccessResponse(executor.id!!, result))
                else -> {
                    val e = FccLaneOperationFailedException(
                        "The request was declined.", null,
                        FccDecision.parse(it.res!!.decision()),
                        it.res?.reasonCode() ?: 3008
                    )
                    callbacks.responseCallback.onFailure(FccFailureResponse(executor.id ?: FccLaneExecutor.UUID_ZERO, e, result))
                }
            }
        } else {
            val e = FccLaneOperationFailedException("Failed to communicate with Freeway.", null,
                FccDecision.FAILURE, 3031)
            callbacks.responseCallback.onFailure(FccFailureResponse(executor.id ?: FccLaneExecutor.UUID_ZERO, e, result))
        }
    }
}
