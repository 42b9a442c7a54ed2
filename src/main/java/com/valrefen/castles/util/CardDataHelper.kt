package com.valrefen.castles.util

import com.valrefen.castles.CastlesCardData
import com.valrefen.poilib.chip.ChipTagHolder

/**
 * Builds the card data of a chip or contactless read from the card's tags.
 */
interface CardDataHelper {
    fun buildCardFromTags(
        chipTags: ChipTagHolder,
        entryMode: String,
        cardAid: String,
        debitAids: List<String>,
        isEncrypted: Boolean
    ): CastlesCardData?
}
