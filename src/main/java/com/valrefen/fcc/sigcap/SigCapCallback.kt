package com.valrefen.fcc.sigcap

import com.valrefen.poilib.sigcap.SigCapResponse

/**
 * Receives the signature captured on the POI device.
 */
interface SigCapCallback {
    fun onDataReceived(data: SigCapResponse)

    fun onFailure(message: String?, e: Exception?)
}
