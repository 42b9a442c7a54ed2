package com.valrefen.castles

import com.valrefen.poilib.PinData

/**
 * An online PIN block (hex) with the KSN (hex) of the DUKPT key that enciphered it.
 */
data class CastlesPinData(val pinBlock: String, val ksn: String) : PinData {
    override fun pinBlock(): String = pinBlock

    override fun pinKsn(): String = ksn
}
