package com.valrefen.fcc

/**
 * An exception that is thrown when the lane operation fails
 * @param [message] A human-readable message
 */
class FccLaneOperationFailedException(
    errorMessage: String,
    error: Throwable? = null,
    fccDecision: FccDecision,
    fccErrorCode: Int
) : Exception(errorMessage, error) {
    val decision = fccDecision
    val errorCode = fccErrorCode
}
