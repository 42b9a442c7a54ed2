/*
 * Represents one form button as a button code and a label, and serialises it for FormUtil's menu
 * payload. parse picks the button from the label's prefix, drops that prefix and fills in prompt
 * placeholders from the RamPromptFile. toBytes writes the code byte, a 16-bit big-endian label
 * length and the label bytes.
 */
package com.valrefen.ram.forms

import com.valrefen.poilib.util.ByteBuilder
import com.valrefen.ram.RamPromptFile

data class RamButtonEntry(val button: Button, val text: String) {

    /**
     * Each code is a single bit from 0x01 to 0x80. toBytes writes it as the button's first byte.
     */
    enum class Button(val value: Int) {
        Cancel(0x01),
        Clear(0x02),
        Enter(0x04),
        Home(0x08),
        Previous(0x40),
        Next(0x80)
    }

    companion object {
        fun parse(text: String, promptFile: RamPromptFile) : RamButtonEntry {
            var parsedText = text
            // Enter is kept when no prefix branch matches, and the text is then left uncut.
            var button: Button = Button.Enter
            if (parsedText.startsWith("")){
                parsedText = parsedText.substring(2)
                button = Button.Enter
            }
            else if (parsedText.startsWith("")){
                parsedText = parsedText.substring(2)
                button = Button.Home
            }
            else if (parsedText.startsWith("")){
                parsedText = parsedText.substring(2)
                button = Button.Next
            }
            else if (parsedText.startsWith("")){
                parsedText = parsedText.substring(2)
                button = Button.Previous
            }
            else if (parsedText.startsWith("")){
                parsedText = parsedText.substring(2)
                button = Button.Cancel
            }
            else if (parsedText.startsWith("")){
                parsedText = parsedText.substring(2)
                button = Button.Clear
            }

            // Only placeholders starting with '#' are replaced; others stay in the label as found.
            // Every occurrence of a matched placeholder is replaced at once.
            FormUtil.PLACEHOLDER_REGEX.findAll(parsedText).forEach {
                val result = it.value.replace("`", "")
                if (result.startsWith('#')) { //Prompt substitution
                    val promptNumber = result.substring(1)
                    // Prompt numbers are 1-based: "`#3`" becomes "#3", then "3", then index 2. A
                    // non-numeric number throws from toInt, which is outside the try.
                    val promptIndex = promptNumber.toInt() - 1
                    val substitutionString: String = try {
                        promptFile.prompts[promptIndex]
                    }
                    catch (ex: Exception) {
                        // If the prompt lookup throws, for example for an index past the end, the
                        // button's enum name such as "Home" is used as the label text.
                        button.name
                    }
                    parsedText = parsedText.replace(it.value, substitutionString)
                }
            }

            return RamButtonEntry(button, parsedText)
        }
    }

    /**
     * The length counts UTF-8 bytes, not characters. For example, label "OK" with Home gives 08 00
     * 02 4F 4B. Labels over 65535 bytes lose the length's upper bits.
     */
    fun toBytes(): ByteArray {
        val textBytes = text.toByteArray()
        val buttonbytes = ByteBuilder(textBytes.count() + 3) //[1 button type] [2 byte text length] [text string]

        buttonbytes.add(button.value.toByte()) //Button type or 'id'

        buttonbytes.add((textBytes.count() shr 8).toByte()) //Button Text size (16bits)
        buttonbytes.add((textBytes.count()).toByte())

        buttonbytes.add(textBytes)
        return buttonbytes.toArray()
    }
}
