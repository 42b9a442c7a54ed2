package com.valrefen.fcc

import com.valrefen.network.cardstor.CardStorRequest
import com.valrefen.network.cardstor.CardStorResponse

/**
 * Represents the result of a [CardStorRequest] made by FCC. Contains an optional [CardStorResponse].
 */
data class CardStorResult(
  val req: CardStorRequest,
  val res: CardStorResponse? = null
)
