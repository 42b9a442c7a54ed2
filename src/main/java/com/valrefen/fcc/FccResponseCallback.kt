package com.valrefen.fcc

/**
 * Receives the outcome of a transaction run on a lane.
 */
interface FccResponseCallback {
    fun onSuccess(successResponse: FccSuccessResponse)

    fun onFailure(failureResponse: FccFailureResponse)
}
