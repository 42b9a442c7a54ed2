/*
 * Represents one text area of a menu form. parse fills in '#n' prompt placeholders from the
 * RamPromptFile and named placeholders from the caller's map, and toBytes writes a 16-bit
 * big-endian byte length followed by the UTF-8 text.
 */
package com.valrefen.ram.forms

import com.valrefen.poilib.util.ByteBuilder
import com.valrefen.ram.RamPromptFile

data class RamTextEntry(val text: String) {
    companion object {
        /**
         * Prompt placeholders are checked before map keys, so a key starting with '#' is never
         * used from the map.
         */
        fun parse(textEntry: String, promptFile: RamPromptFile, placeholders: Map<String, String>): RamTextEntry {
            var parsedText = textEntry
            var placeholderScanner = FormUtil.PLACEHOLDER_REGEX.find(textEntry)
            while(placeholderScanner != null) {
                val result = placeholderScanner.value.replace("`", "")
                if (result.startsWith('#')) { //Prompt substitution
                    val promptNumber = result.substring(1)
                    val promptIndex = promptNumber.toInt() - 1
                    parsedText = parsedText.replace(placeholderScanner.value, promptFile.prompts[promptIndex])
                }
                else if (placeholders.keys.contains(result)) { //Value substitution
                    parsedText = parsedText.replace(placeholderScanner.value, placeholders[result]!!)
                }

                placeholderScanner = placeholderScanner.next()
            }

            return RamTextEntry(parsedText)
        }
    }

    /**
     * For example, "12.50" gives 00 05 followed by its five bytes. The empty text gives 00 00.
     */
    fun toBytes(): ByteArray
    {
        val textBytes = text.toByteArray()
        val lineString = ByteBuilder(textBytes.count() + 2) //[2 byte text length] [text string]

        lineString.add((textBytes.count() shr 8).toByte())
        lineString.add((textBytes.count()).toByte())

        lineString.add(textBytes)
        return lineString.toArray()
    }
}
