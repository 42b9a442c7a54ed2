/*
 * A failure response whose error code, message, cause and decision are all read from the wrapped
 * exception.
 */
package com.valrefen.fcc

import java.util.UUID

class FccFailureResponse(
    id: UUID,
    val exception: FccLaneOperationFailedException,
    val result: FccResult,
): FccResponse(id) {

    fun errorCode() = exception.errorCode
    fun errorMessage() = exception.message
    fun cause() = exception.cause
    fun decision() = exception.decision
}
