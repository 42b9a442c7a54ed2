package com.valrefen.fcc.pal.engine

/**
 * The outcome of a PAL (POI software) update.
 */
interface PalUpdateCallbacks {
    fun onSuccess(response: PalUpdateSuccessResponse)

    fun onFailure(response: PalUpdateFailureResponse)
}
