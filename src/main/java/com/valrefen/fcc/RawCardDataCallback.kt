package com.valrefen.fcc

import com.valrefen.poilib.RawCardData

/**
 * Receives the card data of a raw card read.
 */
interface RawCardDataCallback {
    fun onSuccess(data: RawCardData)

    fun onFailure(message: String?, e: Exception?)
}
