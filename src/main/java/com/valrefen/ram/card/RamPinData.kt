package com.valrefen.ram.card

import com.valrefen.poilib.PinData

/**
 * An online PIN block read from the device's PIN tags and the KSN it was encrypted under.
 */
class RamPinData(private val pinBlock: String, private val pinKsn: String) : PinData {
    override fun pinBlock(): String = pinBlock

    override fun pinKsn(): String = pinKsn
}
