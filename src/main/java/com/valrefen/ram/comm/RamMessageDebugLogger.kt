/*
 * Writes debug lines through a Logger, each tagged with a single RX or TX prefix, as
 * space-separated hex of raw bytes or of a RamMessage buffer after its name. The logger is a
 * LogShim(null) until setLogger replaces it. Construction compiles one pattern per do-not-log tag
 * id.
 */
package com.valrefen.ram.comm

import com.valrefen.logger.LogLevel
import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.poilib.chip.KnownTagIds
import com.valrefen.poilib.util.Hex
import com.valrefen.ram.RamMessage
import java.util.regex.Pattern

class RamMessageDebugLogger constructor(isInputDebugger: Boolean) {
    private var logger: Logger = LogShim(null)
    /**
     * One-element list: RX for an input debugger, TX otherwise, passed with every log call.
     */
    private val prefixTags = listOf(if (isInputDebugger) IN_PREFIX else OUT_PREFIX)
    private val regex: MutableList<Pattern> = ArrayList()

    init {
        KnownTagIds.getDoNotLogTags().forEach {
            // %X renders the id in uppercase hex, so an id of 0x5A gives "(T5A)(.*?)(\[FS\])",
            // whose lazy middle group stops at the first [FS].
            val regex = String.format(TAG_REGEX, it)
            this.regex.add(Pattern.compile(regex))
        }
    }

    fun setLogger(logger: Logger) {
        this.logger = logger
    }

    /**
     * The error text goes out first, then the hex of bytes offset until offset + len, both at
     * DEBUG.
     */
    fun logError(error: String, offset: Int, len: Int, messageBytes: ByteArray) {
        log(LogLevel.DEBUG, error)
        logDebugMessage(messageBytes, offset, len)
    }

    fun log(level: LogLevel, message: String) {
        logger.log(level, prefixTags, message)
    }

    fun logDebugMessage(messageBytes: ByteArray, offset: Int, len: Int) {
        val hexEncodedMessage = Hex.encode(messageBytes, offset, len, ' ')
        logger.log(LogLevel.DEBUG, prefixTags, hexEncodedMessage)
    }

    fun logDebugMessage(messageBytes: ByteArray) {
        val hexEncodedMessage = Hex.encode(messageBytes, ' ')
        logger.log(LogLevel.DEBUG, prefixTags, hexEncodedMessage)
    }

    fun log(message: RamMessage) {
        // Encodes the whole buffer, so the line reads "name | 01 02 ...".
        val hexBytes = Hex.encode(message.buffer, 0, message.buffer.size, ' ')
        logger.log(LogLevel.DEBUG, prefixTags, "${message.name} | $hexBytes")
    }

    companion object {
        private const val SENSITIVE_DATA = "[******************]"
        private const val IN_PREFIX = "RX"
        private const val OUT_PREFIX = "TX"
        private const val TAG_REGEX = "(T%X)(.*?)(\\[FS\\])"
        private const val INVALID_MESSAGE_ERROR = "REQUEST_FAILED: Bytes do not represent a valid message!"
        private const val MISSING_ETX_BYTE = "REQUEST_FAILED: Missing ETX byte!"
    }
}
