package com.valrefen.fcc

/**
 * An exception that is thrown when the lane operation fails
 * @param [message] A human-readable message
 */
class FccLaneOperationFailedException(
    message: String,
    inner: Exception?,
    val decision: FccDecision,
    val errorCode: Int
) : Exception(message, inner)
