/*
 * Sends signature-capture requests to a driver and routes the driver's later events back to a
 * SigCapCallback. start hands the request to the driver, and the results arrive afterwards through
 * onEvent. A completed sigcap result goes to onDataReceived. A failed request, or a completion
 * with a different result type, goes to onFailure. Any other event type is logged and dropped.
 */
package com.valrefen.fcc

import com.valrefen.fcc.sigcap.SigCapCallback
import com.valrefen.logger.Logger
import com.valrefen.poilib.ErrorCodes
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.SigCapRequest
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.flow.PoiEventType
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.sigcap.SigCapDriver
import com.valrefen.poilib.sigcap.SigCapResponse

internal class SigCapEventListener(private val logger: Logger,
                                   private val driver: SigCapDriver,
                                   private val sigCapCallback: SigCapCallback) : PoiEventListener {

    override fun onEvent(event: PoiEvent?) {
        // A null event or a null type is ignored without a log entry or a callback.
        event?.type?.let { eventType ->
            when (eventType) {
                // The value is cast to the payload class for its event type, so a value of another
                // class throws ClassCastException out of onEvent.
                PoiEventType.REQUEST_COMPLETE -> handleRequestCompleteEvent(event.value as RequestCompletePoiEvent)
                PoiEventType.REQUEST_FAILED -> handleErrorEvent(event.value as ErrorPoiEvent)
                else -> logger.w("Ignoring event type: ${event.type.name}")
            }
        }
    }

    private fun handleRequestCompleteEvent(event: RequestCompletePoiEvent) {
        if (event.resultType == RequestCompletePoiEvent.ResultType.SIG_CAP_COMPLETE) {
            sigCapCallback.onDataReceived(event.data as SigCapResponse)
        } else {
            // A completion with any result type other than SIG_CAP_COMPLETE is reported as a
            // failure, with decision ERROR and code DRIVER_ERROR, instead of being passed on as
            // data.
            val message = "Incompatible result type ${event.resultType} during sigcap."
            val e = FccLaneOperationFailedException(message, null, FccDecision.ERROR, ErrorCodes.DRIVER_ERROR)

            // Send failure callback with specific error context
            sigCapCallback.onFailure(e.message, e)
        }
    }

    private fun handleErrorEvent(event: ErrorPoiEvent) {
        // The safe cast turns a throwable that is not an Exception into null, so the callback then
        // gets only the message.
        sigCapCallback.onFailure(event.message, event.exception as? Exception)
    }

    /**
     * The request is only issued here, and results come back later through onEvent. Failures
     * raised synchronously by the driver propagate to the caller as PoiLibFailureException.
     */
    @Throws(PoiLibFailureException::class)
    fun start(sigCapRequest: SigCapRequest) {
        driver.sigCap(sigCapRequest)
    }
}
