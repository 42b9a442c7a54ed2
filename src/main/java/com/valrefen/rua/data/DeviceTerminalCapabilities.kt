/*
 * Splits a fixed 62-character hex capability string from the reader into fields: terminal
 * capabilities, display format, LED indicators, and a serial number decoded from 30 hex characters
 * into 15 ASCII bytes. The substrings are taken before the length check, so input shorter than 60
 * characters throws StringIndexOutOfBoundsException instead.
 */
package com.valrefen.rua.data

import com.valrefen.poilib.util.Hex
import java.nio.charset.StandardCharsets

internal class DeviceTerminalCapabilities(data: String) {
    val terminalCapabilities: String
    val displayFormat: String
    val ledsAndIndicators: String
    val serialNumber: String

    init {
        terminalCapabilities = data.substring(0, 16)
        displayFormat = data.substring(16, 20)
        ledsAndIndicators = data.substring(26, 28)
        serialNumber = String(Hex.decode(data.substring(30, 60)), StandardCharsets.US_ASCII)
        if (data.length != 62)
            throw IllegalArgumentException("Not correct length. Must be 62 characters!")
        else if (data.takeLast(2) != "00")
            throw IllegalArgumentException("Missing separator at end!")
    }
}
