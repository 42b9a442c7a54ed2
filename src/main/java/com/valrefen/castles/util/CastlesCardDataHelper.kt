/*
 * Builds a CastlesCardData from chip tags: the PAN and the exp field come from length-prefixed
 * fields in tag 0xDF33, and the other fields come from text tags. Debit or credit is decided by
 * matching the card AID against debit AID prefixes.
 */
package com.valrefen.castles.util

import com.valrefen.castles.CastlesCardData
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.util.Hex
import com.valrefen.poilib.util.ImmutableByteBuffer

object CastlesCardDataHelper : CardDataHelper {
    override fun buildCardFromTags(
        chipTags: ChipTagHolder,
        entryMode: String,
        cardAid: String,
        debitAids: List<String>,
        isEncrypted: Boolean
    ): CastlesCardData? {
        // A missing tag or an empty buffer gives null instead of a card.
        val track2 = chipTags[0xDF33]?.value ?: return null
        val track2ByteBuff = ImmutableByteBuffer.create(track2)
        if (track2ByteBuff.size() < 1) return null
        // The layout read here is: byte 0 is the PAN length, followed by the PAN bytes. One byte
        // after the PAN is skipped, and the next byte is the exp length, followed by the exp
        // bytes. For panLength 8, the PAN is bytes 1 to 8, byte 10 holds the exp length, and exp
        // starts at byte 11.
        val panLength = track2ByteBuff[0].toInt()
        val pan = Hex.encode(track2ByteBuff.slice(1, panLength).toArray())
        val expLength = track2ByteBuff[panLength + 2].toInt()
        val exp = Hex.encode(track2ByteBuff.slice(panLength + 3, expLength).toArray())
        val cardHolderName = chipTags[0x5F20]?.textValue ?: ""
        val dateTemp = chipTags[0x5F24]?.textValue ?: ""
        // strip off the last 2 digits in the date as it's redundant information
        val expDate = if (dateTemp.length > 4) dateTemp.substring(0, 4) else dateTemp
        val trackData = chipTags[0xDF32].textValue
        val pseq = chipTags[0x5F30]?.textValue ?: ""
        val isCardDebit = cardAid.isDebit(debitAids)
        val cardType = if (isCardDebit) PoiCardType.DEBIT else PoiCardType.CREDIT
        return CastlesCardData(
            null, pan, trackData!!, cardHolderName, expDate, pseq, exp, entryMode, cardType, null, isEncrypted, false, tagHolder = chipTags
        )
    }

    /**
     * Prefix match: the AID counts as debit if it starts with any listed entry. An empty list
     * always gives credit.
     */
    private fun String.isDebit(debitAids: List<String>): Boolean {
        for (aid in debitAids) {
            if (this.startsWith(aid)) return true
        }
        return false
    }
}
