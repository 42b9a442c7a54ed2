/*
 * Runs one print job. start hands the text to the printer driver, and this listener, receiving POI
 * events, turns the request-complete event into a success or failure call on the PrinterCallback.
 * Other event types are logged and dropped, and null events are ignored.
 */
package com.valrefen.fcc

import com.valrefen.fcc.printer.PrinterCallback
import com.valrefen.logger.Logger
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.flow.PoiEventType
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.printer.PrinterDriver
import com.valrefen.poilib.printer.PrinterStatus

internal class PrinterEventListener(
    private val logger: Logger,
    private val printerCallback: PrinterCallback,
    private val text: String,
    private val driver: PrinterDriver,
) : PoiEventListener {
    override fun onEvent(event: PoiEvent?) {
        when (event?.type) {
            PoiEventType.REQUEST_COMPLETE -> {
                // Assumes a REQUEST_COMPLETE event always carries a RequestCompletePoiEvent; any
                // other value type throws ClassCastException.
                handleRequestCompleteEvent(event.value as RequestCompletePoiEvent)
            }
            null -> {}
            else -> { logger.w("Ignoring event type: ${event.type.name}") }
        }
    }

    private fun handleRequestCompleteEvent(event: RequestCompletePoiEvent) {
        // Result types other than PRINT_SUCCESS and PRINT_FAILURE produce no callback.
        if (event.resultType == RequestCompletePoiEvent.ResultType.PRINT_SUCCESS) {
            printerCallback.onSuccess()
        } else if (event.resultType == RequestCompletePoiEvent.ResultType.PRINT_FAILURE) {
            // On failure the event data is cast to PrinterStatus for the callback.
            printerCallback.onFailure(event.data as PrinterStatus)
        }
    }

    fun start() {
        driver.print(text)
    }
}
