package com.valrefen.rua.data

import com.valrefen.poilib.chip.EmvConfigHelper
import com.valrefen.poilib.chip.EmvConfigSerializer
import com.valrefen.poilib.chip.TerminalBaseConfig

internal val serializer = EmvConfigSerializer.getInstance()
internal const val PROMPT_DISPLAY_TIME = 5000

private const val confDirName = "Rua"
private const val emvConfFilename = "emvcontact.xml"
private const val emvclConfFilename = "emvcless.xml"

private const val DEFAULT_PRIORITY_INDEX = "00"
private const val DEFAULT_TERMINAL_CAPABILITIES_CLESS = "000000"
private const val DEFAULT_APPLICATION_VERSION_NUMBER_2 = "0000"
private const val DEFAULT_APPLICATION_SELECTION_INDICATOR_PREFERRED = "03"
private const val DEFAULT_APPLICATION_SELECTION_INDICATOR_DEFAULT = "01"

private const val RID_JCB = "A000000065"
private const val RID_UNIONPAY = "A000000333"
private const val RID_MAESTRO = "A000000004"

// Concatenates the values of every dynamic reader limit set into a single TLV
private fun TerminalBaseConfig.generateDRLTLV(): String {
    val stringBuilder = StringBuilder()

    // With no limit sets, no TLV is produced at all.
    if (dynamicReaderLimits.isEmpty()) {
        return ""
    } else {
        for (drl in dynamicReaderLimits) {
            // A missing tag falls back to "FF" or to six zero bytes, so every set adds a
            // fixed-width block.
            val appCap = drl[0x9F918217]?.replace(" ", "") ?: "FF"
            val tfl = drl[0x9F92810D]?.replace(" ", "") ?: "000000000000"
            val trl = drl[0x9F92810E]?.replace(" ", "") ?: "000000000000"
            val cvml = drl[0x9F92810F]?.replace(" ", "") ?: "000000000000"
            stringBuilder.append(appCap + tfl + trl + cvml)
        }
    }
    return EmvConfigHelper.formTagLengthValueString(0xDF8242L, stringBuilder.toString())
}

/**
 * These match by RID prefix, so any AID under the RID counts.
 */
internal fun String.isJcb() = startsWith(RID_JCB)

internal fun String.isCUP() = startsWith(RID_UNIONPAY)

internal fun String.isMaestro() = startsWith(RID_MAESTRO)

/**
 * Decimal input, for example "255" gives "000000FF" and null gives "FFFFFFFF". Non-numeric text
 * throws NumberFormatException.
 */
internal fun toHexOrDefault(value: String?) = String.format("%08X", value?.replace(" ", "")?.toInt() ?: 0xFFFFFFFFL)
