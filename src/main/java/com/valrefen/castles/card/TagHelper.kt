/*
 * Holds fixed lists of chip tag identifiers grouped by purpose and flattens a chosen list into the
 * byte array used as an EMV data request's tag list. CastlesChannel.emvGetData passes a list
 * through tagsToByteArray into the request, so the order of entries is the order of the requested
 * tags. The lists overlap, and one tag may appear in several of them.
 */
package com.valrefen.castles.card

import com.valrefen.castles.toByteArray
import java.util.LinkedList

object TagHelper {
    val amountDolTags =
        listOf(
            CtChipTag(0x5F24), CtChipTag(0x4F), CtChipTag(0x9F06), CtChipTag(0x82), CtChipTag(0x50),
            CtChipTag(0x9F12), CtChipTag(0x5A), CtChipTag(0x5F34), CtChipTag(0x9F07), CtChipTag(0x5F20),
            CtChipTag(0x9F34), CtChipTag(0x84), CtChipTag(0x9F1E), CtChipTag(0x9F11), CtChipTag(0x5F28),
            CtChipTag(0x5F2D), CtChipTag(0x5F30), CtChipTag(0x9F1A), CtChipTag(0x9F1B), CtChipTag(0x95),
            CtChipTag(0x57), CtChipTag(0x9F42), CtChipTag(0x9F44), CtChipTag(0x9F41)
        )

    val onlineDolTags =
        listOf(
            CtChipTag(0x9F40), CtChipTag(0x9F02), CtChipTag(0x9F03), CtChipTag(0x9F26), CtChipTag(0x5F24),
            CtChipTag(0x4F), CtChipTag(0x9F06), CtChipTag(0x82), CtChipTag(0x50), CtChipTag(0x9F12),
            CtChipTag(0x5A), CtChipTag(0x5F34), CtChipTag(0x9F36), CtChipTag(0x9F09), CtChipTag(0x5F20),
            CtChipTag(0x9F0B), CtChipTag(0x9F34), CtChipTag(0x9F27), CtChipTag(0x84), CtChipTag(0x9F1E),
            CtChipTag(0x9F10), CtChipTag(0x9F11), CtChipTag(0x9F39), CtChipTag(0x5F30), CtChipTag(0x9F33),
            CtChipTag(0x9F1A), CtChipTag(0x9F1B), CtChipTag(0x9F35), CtChipTag(0x95), CtChipTag(0x57),
            CtChipTag(0x5F2A), CtChipTag(0x5F36), CtChipTag(0x9A), CtChipTag(0x9F41), CtChipTag(0x9F21),
            CtChipTag(0x9C), CtChipTag(0x9F37), CtChipTag(0x5F25)
        )

    val onlineTransactionTags =
        listOf(
            CtChipTag(0x95), CtChipTag(0x9F27), CtChipTag(0x9F26), CtChipTag(0x9F36), CtChipTag(0x9F10),
            CtChipTag(0x9F02), CtChipTag(0x9C), CtChipTag(0x9F03), CtChipTag(0x9F34), CtChipTag(0x5F2A)
        )

    val tsiTags =
        listOf(
            CtChipTag(0x9B)
        )

    val contactlessDolTags =
        listOf(
            CtChipTag(0x9F6E), CtChipTag(0x9F6C)
        )

    val internalTags =
        listOf(
            CtChipTag(0xDF32), CtChipTag(0xDF33)
        )

    /**
     * Concatenates each tag's toByteArray encoding in list order, and an empty list yields an
     * empty array. The LinkedList of bytes only stages the values before they are converted to a
     * primitive array.
     */
    fun tagsToByteArray(tags: List<CtChipTag>): ByteArray {
        val list = LinkedList<Byte>()
        tags.forEach { tag ->
            val byteArray = tag.tagId.toByteArray()
            list.addAll(byteArray.toList())
        }
        return list.toByteArray()
    }

    /**
     * As a data class, two tags compare equal when their identifiers match.
     */
    data class CtChipTag(val tagId: Int)
}
