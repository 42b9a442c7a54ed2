package com.valrefen.fcc

/**
 * Receives the outcome of a CardStor (card token) request run on a lane.
 */
interface CardStorResponseCallback {
    fun onSuccess(response: CardStorSuccessResponse)

    fun onFailure(response: CardStorFailureResponse)
}
