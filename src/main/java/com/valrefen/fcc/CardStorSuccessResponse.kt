/*
 * Reads the decision and reason code from the server response, which must be non-null or these
 * throw.
 */
package com.valrefen.fcc

import java.util.UUID

class CardStorSuccessResponse(
  id: UUID,
  result: CardStorResult
) : CardStorFccResponse(id, result) {

  override fun errorCode(): Int {
    return result.res!!.reasonCode().toInt()
  }

  override fun decision(): FccDecision {
    return FccDecision.parse(result.res!!.decision())
  }
}
