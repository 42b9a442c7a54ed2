/*
 * Holds a list of parametrised commands plus an optional context string, and writes or reads them
 * in a compact binary form. serialize emits the command count, each command's own encoding, then
 * the context; deserialize must read those fields back in exactly that order.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

class NamedCommandImpl(
    override val commands: List<ParametrisedCommand>,
    override val context: String?,
) : NamedCommand {

    @Throws(IOException::class)
    override fun serialize(out: DataOutputStream) {
        // The count is written as an unsigned 16-bit value, so deserialize masks it with 0xFFFF.
        out.writeShort(commands.size)
        commands.forEach { it.serialize(out) }
        // A length byte of 0xFF marks a missing context
        context?.toByteArray()?.let {
            out.writeByte(it.size)
            out.write(it)
        } ?: out.writeByte(0xFF)
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun deserialize(input: DataInputStream): NamedCommandImpl {
            val commands = mutableListOf<ParametrisedCommand>()
            repeat(input.readShort().toInt() and 0xFFFF) {
                commands += ParametrisedCommand.deserialize(input)
            }

            // The length byte is read unsigned; 0xFF yields a null context, and any other value is
            // the number of bytes to read and turn into a string.
            val context = (input.readByte().toInt() and 0xFF)
                .takeIf { it != 0xff }
                ?.let { length ->
                    ByteArray(length).also { bytes ->
                        input.readFully(bytes)
                    }
                }
                ?.let { String(it) }
            return NamedCommandImpl(
                commands = commands,
                context = context,
            )
        }
    }
}
