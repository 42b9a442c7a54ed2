package com.valrefen.fcc.receipt

import org.junit.Assert.assertEquals
import org.junit.Test

class ReceiptFormatterTest {
    @Test
    fun linesAreLaidOutWithinTheMargins() {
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
}
