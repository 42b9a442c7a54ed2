/*
 * Represents one display line as a font and text. parse takes the font from a prefix and
 * substitutes prompt placeholders, and toBytes writes the line for FormUtil's title and line
 * sections. Empty text is serialised as two zero bytes with no font byte.
 */
package com.valrefen.ram.forms

import com.valrefen.poilib.util.ByteBuilder
import com.valrefen.ram.RamPromptFile

data class RamLineEntry(val font: Font, val text: String) {

    /**
     * toBytes writes this value as the font byte after the length.
     */
    enum class Font(val value: Int) {
        Small(0x01),
        Medium(0x02),
        Large(0x03),
        ExtraLarge(0x04)
    }

    companion object {
        fun parse(lineEntry: String, promptFile: RamPromptFile): RamLineEntry {
            var parsedText = lineEntry
            // Placeholders are searched in the full entry, prefix included, and replaced in the
            // text with the prefix removed.
            var placeholders = FormUtil.PLACEHOLDER_REGEX.find(lineEntry)
            // Large is the font when no prefix branch matches, the same font FormUtil uses for its
            // default title.
            var font = Font.Large
            if (lineEntry.startsWith("")){
                parsedText = lineEntry.substring(2)
                font = Font.Small
            }
            else if (lineEntry.startsWith("")){
                parsedText = lineEntry.substring(2)
                font = Font.Medium
            }
            else if (lineEntry.startsWith("")){
                parsedText = lineEntry.substring(2)
                font = Font.Large
            }
            else if (lineEntry.startsWith("")){
                parsedText = lineEntry.substring(2)
                font = Font.ExtraLarge
            }

            // Walks the matches one by one with next(). Each '#n' placeholder is replaced by
            // prompt n, counted from 1, and other placeholders are left as they are.
            while(placeholders != null) {
                val result = placeholders.value.replace("`", "")
                if (result.startsWith('#')) { //Prompt substitution
                    val promptNumber = result.substring(1)
                    val promptIndex = promptNumber.toInt() - 1
                    // Unlike RamButtonEntry, there is no fallback here: a prompt number with no
                    // prompt makes the lookup fail and parse throws.
                    parsedText = parsedText.replace(placeholders.value, promptFile.prompts[promptIndex])
                }

                placeholders = placeholders.next()
            }

            return RamLineEntry(font, parsedText)
        }
    }

    fun toBytes(): ByteArray
    {
        // A blank line is only the length 00 00. Its font is not written.
        if (text.isEmpty()) { //Blank line
            val blankBuilder = ByteBuilder(2)//[2 byte line length of 00]
            blankBuilder.add(0)
            blankBuilder.add(0)

            return blankBuilder.toArray()
        }

        val textBytes = text.toByteArray() //Line contains text
        val lineString = ByteBuilder(textBytes.count() + 3) //[2 byte line length(+1)] [1 byte font] [text string]

        // The length includes the font byte: text "Hi" gives 00 03, then the font byte, then 48
        // 69.
        lineString.add(((textBytes.count() + 1) shr 8).toByte())
        lineString.add((textBytes.count() + 1).toByte()) //including the one byte font type

        lineString.add(font.value.toByte())

        lineString.add(textBytes)
        return lineString.toArray()
    }

}
