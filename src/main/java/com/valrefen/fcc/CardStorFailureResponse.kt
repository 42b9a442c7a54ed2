/*
 * A failure response whose error code, decision, message and cause all come from the wrapped
 * exception.
 */
package com.valrefen.fcc

import java.util.UUID

class CardStorFailureResponse(
  id: UUID,
  result: CardStorResult,
  val exception: FccLaneOperationFailedException
) : CardStorFccResponse(
  id,
  result
) {

  override fun errorCode(): Int {
    return exception.errorCode
  }

  override fun decision(): FccDecision {
    return exception.decision
  }

  fun errorMessage(): String? {
    return exception.message
  }

  fun cause(): Throwable? {
    return exception.cause
  }
}
