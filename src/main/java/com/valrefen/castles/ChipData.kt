/*
 * Holds a fixed list of chip tags, nulls allowed, and writes the non-null ones as one TLV byte
 * array: id, a one-byte length, then the value. byteSize adds these sizes up front so toTlvArray
 * can size its ByteBuilder exactly.
 */
package com.valrefen.castles

import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.util.ByteBuilder

class ChipData(private vararg val tags: ChipTag?) {
    /**
     * Counts only the non-null tags, while forEach still passes nulls to its action.
     */
    val size = tags.filterNotNull().size

    private fun byteSize(): Int {
        var size = 0
        tags.forEach {
            if (it != null) {
                // add one byte for length field
                size += (it.value.size + 1) + byteSize(it.id)
            }
        }
        return size
    }

    fun forEach(action: (ChipTag?) -> Unit) {
        tags.forEach { action(it) }
    }

    fun toTlvArray(): ByteArray {
        val builder = ByteBuilder(byteSize())
        forEach {
            if (it != null) {
                builder.add(it.id)
                builder.add(it.value.size, 1)
                builder.add(it.value)
            }
        }
        return builder.toArray()
    }
}
