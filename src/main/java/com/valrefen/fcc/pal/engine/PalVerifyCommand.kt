/*
 * Turns one verify.dat command line into a typed check: a config setting's expected value, an
 * expected firmware version, or a file's expected checksum. parseCommand tokenizes and lexes the
 * line, builds PalCommandOptions from the lexed options, then picks the subtype from the first
 * argument after checking the argument count. Each subtype returns its options through
 * commandOptions, so callers can filter any command the same way without knowing its kind.
 */
package com.valrefen.fcc.pal.engine

import com.valrefen.fcc.pal.parser.PalParserCommandUtil
import com.valrefen.fcc.pal.parser.ParsedTokens

sealed class PalVerifyCommand {
    /**
     * Read by the verify helper to decide whether a command applies to the connected device before
     * it is checked.
     */
    abstract val commandOptions: PalCommandOptions

    /**
     * Verifies the config setting matches expectations
     */
    data class Config(val setting: String, val expected: String, val options: PalCommandOptions = PalCommandOptions.NONE) :
        PalVerifyCommand() {
        override val commandOptions: PalCommandOptions
            get() = options
    }

    /**
     * Verifies the firmware version matches expectations
     */
    data class Version(val expected: String, val options: PalCommandOptions = PalCommandOptions.NONE) :
        PalVerifyCommand() {
        override val commandOptions: PalCommandOptions
            get() = options
    }

    /**
     * Verifies the checksum of the file matches expectations
     */
    data class File(val filename: String, val checksum: String, val options: PalCommandOptions = PalCommandOptions.NONE) :
        PalVerifyCommand() {
        override val commandOptions: PalCommandOptions
            get() = options
    }

    companion object {
        /**
         * Throws IllegalArgumentException when the command word is unknown or the argument count
         * is wrong.
         */
        @Throws(IllegalAccessException::class)
        fun parseCommand(cmd: String): PalVerifyCommand {
            val tokens = PalParserCommandUtil.tokenize(cmd)
            val parsedTokens: ParsedTokens = PalParserCommandUtil.lex(tokens)
            val arguments = parsedTokens.arguments
            val options = parsedTokens.options
            val commandOptions = PalCommandOptions.fromDict(options)
            return when (arguments[0]) {
                "verifyfile" -> {
                    // The count includes the command word itself, so "verifyfile a.bin abc123"
                    // gives three arguments: the name, the filename and the checksum.
                    validateSize(arguments, cmd, 3)
                    File(arguments[1], arguments[2], commandOptions)
                }

                "verifyversion" -> {
                    validateSize(arguments, cmd, 2)
                    Version(arguments[1], commandOptions)
                }

                "verifyconfig" -> {
                    validateSize(arguments, cmd, 3)
                    Config(arguments[1], arguments[2], commandOptions)
                }

                else -> throw IllegalArgumentException("Cannot parse unknown verify.dat command: $cmd")
            }
        }

        /**
         * The count must match exactly, so a line with too few or too many arguments is rejected.
         */
        private fun validateSize(list: List<String>, cmd: String, expectedSize: Int) {
            if (list.size != expectedSize) {
                throw IllegalArgumentException("Mal-formatted verify command: $cmd")
            }
        }
    }
}
