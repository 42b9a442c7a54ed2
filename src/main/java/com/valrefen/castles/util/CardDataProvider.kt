/*
 * Contract for building card data from a card read without encryption, returning null when no card
 * data can be produced.
 */
package com.valrefen.castles.util

import com.valrefen.binmap.BinMap
import com.valrefen.castles.CastlesCardData
import com.valrefen.logger.Logger

interface CardDataProvider {
    fun handleUnencryptedCard(binMap: BinMap,
                              entryMode: String,
                              maskedPan: String,
                              track2: String,
                              isRawCardRead: Boolean,
                              logger: Logger): CastlesCardData?
}
