package com.torlatro.sdk.feature.cardreader.readers.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/**
 * A reader command template from the reader configuration; [builder] fills its parameters and
 * builds the bytes sent to the reader.
 */
interface ParametrisedCommand {
    val hasChecksum: Boolean

    fun builder(): Builder

    @Throws(IOException::class)
    fun serialize(out: DataOutputStream)

    interface Builder {
        val hasChecksum: Boolean

        fun build(): ByteArray

        fun param(name: String, value: Byte): Builder
        fun param(name: String, value: Int): Builder
        fun param(name: String, value: Long): Builder
        fun param(name: String, value: NumericSequence): Builder
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun deserialize(input: DataInputStream): ParametrisedCommand = ParametrisedCommandImpl.deserialize(input)
    }
}

/**
 * A named group of commands the reader configuration defines, with an optional context text.
 */
interface NamedCommand {
    val commands: List<ParametrisedCommand>
    val context: String?

    @Throws(IOException::class)
    fun serialize(out: DataOutputStream)
}

/** A number written into a command as packed decimal digits. */
interface NumericSequence {
    fun encode(dest: ByteArray, offset: Int, size: Int)

    companion object {
        fun of(value: Long): NumericSequence = NumericSequenceImpl(value)
    }
}

/** A command a reader state manager gives to the reader. */
interface ReaderCommand

/**
 * Parses hex text such as "0A1b" into bytes; [length] characters from [start], an even count.
 */
@Throws(IOException::class)
fun parseByteArrayString(hex: String, start: Int = 0, length: Int = hex.length): ByteArray {
    if (length % 2 != 0) throw IOException("Odd number of hex digits in $hex")
    return ByteArray(length / 2) { i ->
        val high = Character.digit(hex[start + 2 * i], 16)
        val low = Character.digit(hex[start + 2 * i + 1], 16)
        if (high < 0 || low < 0) throw IOException("Not a hex digit in $hex")
        (high * 16 + low).toByte()
    }
}
