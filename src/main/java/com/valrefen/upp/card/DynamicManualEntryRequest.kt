package com.valrefen.upp.card

import com.valrefen.poilib.util.ByteScanner
import com.valrefen.upp.UppConstants
import com.valrefen.upp.UppMessage
import com.valrefen.upp.UppMessageId
import com.valrefen.upp.UppPayloadBuilder

class DynamicManualEntryRequest(val message: UppMessage) {
    private val scanner = ByteScanner(message.data, UppConstants.UPP_CHARSET)

    /**
     * This block must stay above the properties: initialisers run in textual order, so the 4
     * skipped bytes come before the counter.
     */
    init {
        require (message.id == UppMessageId.DYNAMIC_MANUAL_ENTRY)

        // Skip the first 4 bytes which are unknown
        scanner.skipBytes(4)
    }

    /**
     * Each property consumes the next field in order: counter, PAN length then FS, leading digits
     * then FS, trailing digits. Reordering these breaks parsing.
     */
    val requestCounter: Int = parseRequestCounter()

    /**
     * The length of the PAN
     */
    val panLength: Int = parsePanLength()

    /**
     * The leading digits of the PAN as received, echoed back in the dynamic manual entry response message
     */
    val panLeadingDigitsFromMessage: String = parsePanLeadingDigits()

    /**
     * The first six digits of the PAN
     */
    val panFirstSix = panLeadingDigitsFromMessage.substring(0, 6)

    /**
     * The remaining PAN digits from the message
     */
    val panTrailingDigits = parsePanTrailingDigits()

    /**
     * Extracts the request counter from the [UppMessage]
     */
    private fun parseRequestCounter(): Int {
        return scanner.readInt(4)
    }

    /**
     * Extracts the PAN length from the [UppMessage]
     */
    private fun parsePanLength(): Int {
        // Fields are terminated by the FS (0x1C) byte
        val buf = scanner.readUntilByte(UppPayloadBuilder.FS)
        return buf.parseAsciiInt(0, buf.size())
    }

    /**
     * Extracts the PAN leading digits from the [UppMessage]
     */
    private fun parsePanLeadingDigits(): String {
        val buf = scanner.readUntilByte(UppPayloadBuilder.FS)
        return buf.parseAsString(UppConstants.UPP_CHARSET)
    }

    /**
     * Extracts the PAN trailing digits from the [UppMessage]
     */
    private fun parsePanTrailingDigits(): String {
        // Everything after the second FS, with no terminator expected.
        return scanner.readRestAsString()
    }
}
