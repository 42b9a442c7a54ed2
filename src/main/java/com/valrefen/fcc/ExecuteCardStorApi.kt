package com.valrefen.fcc

import com.valrefen.network.cardstor.CardStorRequest

/**
 * Sends a CardStor request for a lane and reports the exchange's outcome.
 */
internal fun interface ExecuteCardStorApi {
    fun executeCardStorApiCall(request: CardStorRequest, completeCallback: (FccLaneExecutor.CardStorCallCompleteEvent) -> Unit)
}
