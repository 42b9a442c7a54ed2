/*
 * Packs a non-negative number into packed BCD, two decimal digits per byte, right-aligned in a
 * fixed-size field.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

class NumericSequenceImpl(val input: Long) : NumericSequence {
    init {
        require(input >= 0) { "Only positive values are allowed" }
    }

    override fun encode(dest: ByteArray, offset: Int, size: Int) {
        val tmp = ByteArray(size)
        var idx = tmp.lastIndex
        var value = input
        while (value > 0 && idx >= 0) {
            // For example, 1234 with size 3 gives 00 12 34; digits that do not fit in size bytes
            // are dropped from the high end.
            tmp[idx--] = (((value % 100) / 10) * 16 + (value % 10)).toByte()
            value /= 100
        }
        tmp.copyInto(dest, offset, endIndex = size)
    }
}
