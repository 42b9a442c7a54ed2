/*
 * Parses an EMV TLV string and puts every resulting tag into the holder, rebuilding tags whose id
 * is in asciiTags as ASCII tags over the same value bytes.
 */
package com.valrefen.rua.util

import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.chip.ChipTagDeserializer
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.util.ImmutableByteBuffer

object RuaTagDeserializer {
    /**
     * Only tag id 0x8A gets ASCII treatment.
     */
    private val asciiTags = listOf(0x8A)

    internal fun deserializeTags(tags: ChipTagHolder, emvTlvData: String) {
        val chipTags = ChipTagDeserializer.deserializeEmvTlvTags(emvTlvData)
        for(tag in chipTags) {
            if(asciiTags.contains(tag.id)) {
                val asciiTag = ChipTag.createAscii(tag.id, ImmutableByteBuffer.create(tag.value))
                tags.put(tag.id, asciiTag)
            } else {
                tags.put(tag.id, tag)
            }
        }
    }
}
