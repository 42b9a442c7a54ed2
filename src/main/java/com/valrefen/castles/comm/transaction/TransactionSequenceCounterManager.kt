/*
 * Produces the EMV transaction sequence counter (tag 9F41) from a value kept in a text file under
 * the app's files directory, and hands it to the kernel. updateCounter asks
 * incrementSequenceCounter for the next number, wraps it as a BCD chip tag and pushes it to CtEMV
 * as pre-transaction TLV data. The returned tag lets callers reuse the same value.
 */
package com.valrefen.castles.comm.transaction

import CTOS.CtEMV
import android.content.Context
import com.valrefen.castles.ChipData
import com.valrefen.logger.Logger
import com.valrefen.poilib.chip.ChipTag
import java.io.File
import java.io.IOException

class TransactionSequenceCounterManager(
    private val emv: CtEMV,
    private val logger: Logger,
    private val context: Context
) {

    fun updateCounter(): ChipTag {
        // 9F41: transaction sequence counter
        val posSequenceCounterTag = ChipTag.createBcd(
            0x9F41,
            incrementSequenceCounter(),
            SEQUENCE_COUNTER_TAG_LENGTH
        )
        val emvData = ChipData(posSequenceCounterTag).toTlvArray()
        // Passes the encoded TLV bytes and their length to the kernel; the result code is only
        // logged, so a failing call does not stop the tag being returned.
        val result = emv.txnPreDataSet(emvData, emvData.size)
        logger.d("txnPreDataSet: $result")
        return posSequenceCounterTag
    }

    private fun incrementSequenceCounter(): Int {
        val dir = File(context.filesDir, "Castles")
        // A failed mkdir is only logged; the write below then targets the same path.
        if (!dir.exists() && !dir.mkdir()) {
            logger.e("Failed to create directory ${dir.path}")
        }
        val file = File(dir, TAG_T9F41)
        var counter = DEFAULT_9F41

        try {
            if (file.exists()) {
                // Text that is not a whole number parses to null and is treated like a missing
                // value.
                var currentValue = file.readText().toIntOrNull()
                // At Int.MAX_VALUE the counter goes back to 1 rather than overflowing, e.g. a
                // stored "41" yields 42, but "2147483647" or "abc" yields 1.
                if (currentValue == 0x7FFFFFFF || currentValue == null) {
                    currentValue = counter
                } else {
                    currentValue++
                }

                counter = currentValue
            }
        } catch (io: IOException) {
            logger.e(io.message)
        }

        // Outside the try, so an IOException while writing reaches the caller.
        file.writeText(counter.toString())
        return counter
    }

    private companion object {
        private const val TAG_T9F41 = "T9F41.txt"
        private const val DEFAULT_9F41 = 1
        private const val SEQUENCE_COUNTER_TAG_LENGTH = 8
    }
}
