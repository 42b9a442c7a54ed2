/*
 * Reads the reason code and parsed decision from a result whose response must be non-null.
 */
package com.valrefen.fcc

import java.util.UUID

class FccSuccessResponse(id: UUID, val result: FccResult) : FccResponse(id) {
    fun errorCode(): Int = result.res!!.reasonCode()
    fun decision(): FccDecision = FccDecision.parse(result.res!!.decision())
}
