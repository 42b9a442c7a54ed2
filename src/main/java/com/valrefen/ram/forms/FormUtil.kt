/*
 * Builds the byte payloads for RAM forms. getMenuSelectionEnhancedPayload sorts each line of a
 * RamForm by its prefix into a title, display lines, buttons or text areas. It has RamLineEntry,
 * RamButtonEntry and RamTextEntry parse those lines against the prompt file, then joins their
 * toBytes output behind one-byte counts. getCustomTipPayload writes a fixed sequence around the
 * enterTipSecurePrompt bytes. PLACEHOLDER_REGEX is shared with all three entry parsers.
 */
package com.valrefen.ram.forms

import com.valrefen.poilib.util.ByteBuilder
import com.valrefen.ram.RamPromptFile

object FormUtil {

    /**
     * getCustomTipPayload writes these bytes twice, each copy after a one-byte length.
     */
    private val enterTipSecurePrompt: ByteArray = byteArrayOf()

    /**
     * RamLineEntry, RamButtonEntry and RamTextEntry scan text with this and strip backticks from
     * each match before reading it.
     */
    val PLACEHOLDER_REGEX = "".toRegex()

    fun getMenuSelectionEnhancedPayload(form: RamForm, promptFile: RamPromptFile, placeholders: Map<String, String>) : ByteArray {
        // The default title is an empty Large line, so a form without a title line still emits the
        // two zero bytes RamLineEntry.toBytes writes for empty text.
        var titleLine: RamLineEntry = RamLineEntry(RamLineEntry.Font.Large, "")
        val lines: MutableList<RamLineEntry> = mutableListOf()
        val buttonEntries: MutableList<RamButtonEntry> = mutableListOf()
        val textEntries: MutableList<RamTextEntry> = mutableListOf()

        // The branches are tested in order and the first matching prefix wins. A matched line
        // drops its first two characters before parsing, an unmatched non-empty line is parsed
        // whole, and an empty one is skipped. A later title line replaces an earlier one.
        for(line in form.lines) {
            if (line.startsWith("")){
                titleLine = RamLineEntry.parse(line.substring(2), promptFile)
            }
            else if (line.startsWith("")){
                buttonEntries.add(RamButtonEntry.parse(line.substring(2), promptFile))
            }
            else if (line.startsWith("")){
                lines.add(RamLineEntry.parse(line.substring(2), promptFile))
            }
            else if (line.startsWith("")){
                // Only text areas receive the caller's placeholders map.
                textEntries.add(RamTextEntry.parse(line.substring(2), promptFile, placeholders))
            }
            else if(line.isNotEmpty()) {
                lines.add(RamLineEntry.parse(line, promptFile))
            }
        }

        // Layout: title, line count and lines, button count and buttons, 00 FF, text-area count
        // and text areas, then 00. Each count is cut to its low 8 bits by toByte, so 300 lines
        // would be counted as 44.
        val payloadBuilder = ByteBuilder()

        //Title
        payloadBuilder.add(titleLine.toBytes())

        //Lines
        payloadBuilder.add(lines.size.toByte())
        lines.forEach {
            payloadBuilder.add(it.toBytes())
        }

        //Menu Selections
        payloadBuilder.add(buttonEntries.size.toByte())
        buttonEntries.forEach {
            payloadBuilder.add(it.toBytes())
        }

        //unknown
        payloadBuilder.add(0x00)
        payloadBuilder.add(0xFF.toByte())

        //Text Areas
        payloadBuilder.add(textEntries.size.toByte())
        textEntries.forEach {
            payloadBuilder.add(it.toBytes())
        }

        //unknown
        payloadBuilder.add(0x00)


        return payloadBuilder.toArray()
    }

    /**
     * Output is 01, length, prompt bytes, 01, length, prompt bytes, 02, FF, FF. Each length is one
     * byte, so a prompt over 255 bytes has its length truncated.
     */
    fun getCustomTipPayload() : ByteArray{
        val bytesBuilder = ByteBuilder()

        bytesBuilder.add(0x01)
        bytesBuilder.add(enterTipSecurePrompt.count().toByte())
        bytesBuilder.add(enterTipSecurePrompt)

        bytesBuilder.add(0x01)
        bytesBuilder.add(enterTipSecurePrompt.count().toByte())
        bytesBuilder.add(enterTipSecurePrompt)

        bytesBuilder.add(0x02)
        bytesBuilder.add(0xFF.toByte())
        bytesBuilder.add(0xFF.toByte())

        return bytesBuilder.toArray()
    }

}
