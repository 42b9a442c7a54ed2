/*
 * Turns a CRLF-separated form string into a RamForm. A first line wrapped in angle brackets names
 * the form type, and the remaining lines become the form's lines.
 */
package com.valrefen.ram.forms

import com.valrefen.ram.RamMessage

data class RamForm(
    val formType: RamMessage.RamFormTypes,
    val lines: List<String>,
    val inputMode: RamMessage.UserInputMode
) {
    companion object {
        fun parse(lineStringArray: String): RamForm {

            val fullLines = lineStringArray.split("\r\n")

            // valueOf throws IllegalArgumentException if the bracketed name is not a RamFormTypes
            // constant. An empty input splits into one empty line and takes the else branch with a
            // single-key input mode.
            return if (fullLines[0].startsWith('<') && fullLines[0].endsWith('>')) { //Custom form type
                RamForm(RamMessage.RamFormTypes.valueOf(fullLines[0].trimStart('<').trimEnd('>')),
                    fullLines.subList(1, fullLines.size),
                    RamMessage.UserInputMode.CustomForm)
            }
            else {
                RamForm(RamMessage.RamFormTypes.SplitInputAndDisplayCommands,
                    fullLines,
                    RamMessage.UserInputMode.SingleKey)
            }
        }
    }
}
