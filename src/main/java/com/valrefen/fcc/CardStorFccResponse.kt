package com.valrefen.fcc

import java.util.UUID

/**
 * The outcome of a CardStor request with the request and CardStor's reply.
 */
abstract class CardStorFccResponse(id: UUID, val result: CardStorResult) : FccResponse(id) {
    abstract fun errorCode(): Int

    abstract fun decision(): FccDecision
}
