/*
 * Runs one raw card read. start asks the device driver to read using the optional CardReadOptions,
 * and this listener reports the outcome through RawCardDataCallback. A completed read with card
 * data goes to onSuccess, a failed request goes to onFailure, other event types are logged, and
 * null events are ignored.
 */
package com.valrefen.fcc

import com.valrefen.logger.Logger
import com.valrefen.poilib.CardReadOptions
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.RawCardData
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.flow.PoiEventType
import com.valrefen.poilib.flow.RequestCompletePoiEvent

internal class RawCardReadEventListener(
    private val logger: Logger,
    private val driver: PoiDeviceDriver,
    private val callback: RawCardDataCallback,
    private val cardReadOptions: CardReadOptions? = null
) : PoiEventListener {
    override fun onEvent(event: PoiEvent?) {
        when (event?.type) {
            PoiEventType.REQUEST_COMPLETE -> {
                handleRequestCompleteEvent(event.value as RequestCompletePoiEvent)
            }
            PoiEventType.REQUEST_FAILED -> {
                // The error's exception is passed only if it is an Exception; any other Throwable
                // becomes null through the safe cast.
                callback.onFailure((event.value as ErrorPoiEvent).message, (event.value as ErrorPoiEvent).exception as? Exception)
            }
            null -> {}
            else -> { logger.w("Ignoring event type: ${event.type.name}") }
        }
    }

    private fun handleRequestCompleteEvent(event: RequestCompletePoiEvent) {
        // Completions with any other result type are dropped without a callback.
        if (event.resultType == RequestCompletePoiEvent.ResultType.CARD_DATA) {
            // The event value is cast again, and its data must be RawCardData or the cast throws.
            callback.onSuccess((event.value as RequestCompletePoiEvent).data as RawCardData)
        }
    }

    fun start() {
        driver.cardRead(cardReadOptions)
    }
}
