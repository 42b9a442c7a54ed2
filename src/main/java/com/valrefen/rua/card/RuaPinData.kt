package com.valrefen.rua.card

import com.valrefen.poilib.PinData

/**
 * An online PIN block from the reader and the KSN it was encrypted under.
 */
class RuaPinData(private val pinBlock: String, private val pinKsn: String) : PinData {
    override fun pinBlock(): String = pinBlock

    override fun pinKsn(): String = pinKsn
}
