/*
 * Checks ReceiptFormatter's text layout by comparing its output, split on newlines, with exact
 * expected lines. The last element is empty because every written line ends with a newline.
 */
package com.valrefen.fcc.receipt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReceiptFormatterTest {
    @Test
    fun linesAreLaidOutWithinTheMargins() {
        // The expected lines start after two spaces and end at column 22, so these 24 columns lose
        // two on each side. "SALE" is centred with (20 - 4) / 2 = 8 spaces plus the two-space
        // margin.
        val formatter = ReceiptFormatter(24, 2, 2)
        formatter.writeLine("TOTAL:", null, "12.50")
        formatter.writeLine(null, "SALE", null)
        formatter.writeBanner('*', "COPY")
        formatter.setCol2Offset(8)
        formatter.write2Column("CARD", "VISA")
        formatter.writeKeyValue("AUTH", "A1")

        assertEquals(
            listOf(
                "  TOTAL:         12.50",
                "          SALE",
                "  ******* COPY *******",
                "  CARD:   VISA",
                "  AUTH:             A1",
                ""
            ),
            formatter.toString().split('\n')
        )
    }

    @Test
    fun signatureAndWrappedValuesKeepTheLeftMargin() {
        // Here the text still starts after two spaces but runs on to column 16, so only the left
        // side loses columns.
        val formatter = ReceiptFormatter(16, 0, 2)
        formatter.writeSignatureLine(null)
        formatter.setCol2Offset(6)
        // The value starts at column 2 + 6 = 8, which leaves 8 columns. The 12-letter value wraps
        // after "ABCDEFGH", and its rest is indented to the same column.
        formatter.write2Column("REF", "ABCDEFGHIJKL")
        // A label longer than the offset is written whole and is not cut at the value column.
        formatter.write2Column("CARDHOLDER", null)

        val lines = formatter.toString().split('\n')
        assertEquals(listOf("  X ____________", "  REF:  ABCDEFGH", "        IJKL"), lines.take(3))
        assertTrue(lines[3].startsWith("  CARDHOLDER:"))
    }

    @Test
    fun aWordLongerThanTheLineIsSplitAndTheTextGoesOn() {
        val formatter = ReceiptFormatter(14, 0, 0)
        // The 20-letter word fills a whole 14-column line. Its last 6 letters share the next line
        // with "guest", and the block ends with an extra empty line.
        formatter.writeTextBlock("Thank you SUPERCALIFRAGILISTIC guest", ReceiptFormatter.Alignment.LEFT)

        assertEquals(
            listOf("Thank you", "SUPERCALIFRAGI", "LISTIC guest", "", ""),
            formatter.toString().split('\n')
        )
    }
}
