/*
 * Models a device command as a sequence of fixed hex byte blocks and named placeholders whose
 * sizes are known in advance. parse builds the blocks from a JSON description, and serialize and
 * deserialize store them in a tagged binary form. An inner Builder collects parameter values by
 * name and fills each placeholder when build assembles the final byte array. The block list is
 * fixed at construction, so size is computed once and gives the length of every built command.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class ParametrisedCommandImpl(
    val blocks: List<CommandBlock>,
    override val hasChecksum: Boolean,
) : ParametrisedCommand {
    interface CommandBlock

    /**
     * Total byte length of a built command: hex blocks count their data and placeholders their
     * declared size. Any other CommandBlock type fails at construction.
     */
    val size: Int = blocks.map { block ->
        when (block) {
            is HexCommandBlock -> block.data.size
            is PlaceholderCommandBlock -> block.size
            else -> throw AssertionError("Unsupported command block ${block.javaClass.simpleName}")
        }
    }.sum()

    /**
     * Each call returns a fresh Builder with its own empty parameter map, tied to this instance's
     * blocks.
     */
    override fun builder(): ParametrisedCommand.Builder = Builder(hasChecksum)

    @Throws(IOException::class)
    override fun serialize(out: DataOutputStream) {
        // Layout: the checksum flag, the block count as one unsigned byte, then each block tagged
        // 1 for hex (a 16-bit length plus the bytes) or 2 for a placeholder (a UTF name plus a
        // 32-bit size).
        out.writeBoolean(hasChecksum)
        out.writeByte(blocks.size)
        blocks.forEach { block ->
            when (block) {
                is HexCommandBlock -> out.run {
                    writeByte(1)
                    writeShort(block.data.size)
                    write(block.data)
                }
                is PlaceholderCommandBlock -> out.run {
                    writeByte(2)
                    writeUTF(block.name)
                    writeInt(block.size)
                }
                else -> throw AssertionError("Unsupported command block ${block.javaClass.simpleName}")
            }
        }
    }

    /**
     * This is an inner class so build can read the outer command's blocks and size. Every
     * placeholder must be given a value through param before build is called.
     */
    inner class Builder(override val hasChecksum: Boolean) : ParametrisedCommand.Builder {
        private val params = mutableMapOf<String, Any>()

        override fun build(): ByteArray {
            // Blocks are copied in order while offset advances by each block's length, so offset
            // ends equal to size.
            val data = ByteArray(size)
            var offset = 0
            blocks.forEach { block ->
                when (block) {
                    is HexCommandBlock -> {
                        block.data.copyInto(data, offset, endIndex = block.data.size)
                        offset += block.data.size
                    }
                    is PlaceholderCommandBlock -> {
                        encodeParameter(block.name, data, offset, block.size)
                        offset += block.size
                    }
                    else -> throw AssertionError("Unsupported command block ${block.javaClass.simpleName}")
                }
            }

            return data
        }

        fun encodeParameter(name: String, dest: ByteArray, offset: Int, size: Int) {
            // A placeholder without an assigned value fails the whole build with IOException. A
            // Byte value fills only the first byte of its slot.
            val value = params[name] ?: throw IOException("Value for $name parameter was not assigned")
            when (value) {
                is Byte -> dest[offset] = value
                is Int -> encodeParameterValue(value, dest, offset, size)
                is Long -> encodeParameterValue(value, dest, offset, size)
                is NumericSequence -> value.encode(dest, offset, size)
                else -> throw AssertionError("Unsupported type ${value::class.java.simpleName} for parameter value")
            }
        }

        fun encodeParameterValue(value: Byte, dest: ByteArray, offset: Int) {
            dest[offset] = value
        }

        /**
         * Writes the value big-endian and right-aligned in the slot, using at most its 4 low
         * bytes. For example, 0x1234 into a 3-byte slot gives 00 12 34, and a slot wider than 4
         * bytes keeps the zero leading bytes of the fresh array.
         */
        fun encodeParameterValue(value: Int, dest: ByteArray, offset: Int, size: Int) {
            var data = value.toUInt()
            for (i in 0 until minOf(size, 4)) {
                val destIndex = size + offset - 1 - i
                if (destIndex < offset) break
                dest[destIndex] = 0xff.and(data.toInt()).toByte()
                data = data.shr(8)
            }
        }

        /**
         * Uses the same right-aligned big-endian layout as the Int overload, but writes up to 8
         * bytes.
         */
        fun encodeParameterValue(value: Long, dest: ByteArray, offset: Int, size: Int) {
            var data = value.toULong()
            for (i in 0 until minOf(size, 8)) {
                val destIndex = size + offset - 1 - i
                if (destIndex < offset) break
                dest[destIndex] = data.and(0xffu).toByte()
                data = data.shr(8)
            }
        }

        /**
         * A later call with the same name replaces the earlier value, whatever its type.
         */
        override fun param(name: String, value: Byte): Builder {
            params[name] = value
            return this
        }

        override fun param(name: String, value: Int): Builder {
            params[name] = value
            return this
        }

        override fun param(name: String, value: Long): Builder {
            params[name] = value
            return this
        }

        override fun param(name: String, value: NumericSequence): Builder {
            params[name] = value
            return this
        }
    }

    class HexCommandBlock(val data: ByteArray) : CommandBlock
    class PlaceholderCommandBlock(val name: String, val size: Int) : CommandBlock

    companion object {
        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun parse(command: JSONObject): ParametrisedCommand {
            // HEX is the only mandatory field; PARAMETERS and HAS_CHECKSUM may be absent.
            if (!command.has("HEX") || command.isNull("HEX")) throw IOException("Mandatory field HEX does not exist in the command block")
            val blocks = mutableListOf<CommandBlock>()

            val hex = command.getString("HEX")
            val params = command.optJSONObject("PARAMETERS")
            val hasChecksum = command.optBoolean("HAS_CHECKSUM", false)

            // Scans the text with two states: 0 inside plain hex and 1 inside a bracketed
            // placeholder name. hexBlockStart marks where the current run began.
            var idx = 0
            var blockType = 0
            var hexBlockStart = 0
            while (idx < hex.length) {
                when (blockType) {
                    // An opening bracket flushes any pending hex text as a block, converted by
                    // parseByteArrayString.
                    0 -> if (hex[idx] == '[') {
                        if (hexBlockStart < idx) {
                            val block = parseByteArrayString(hex, hexBlockStart, idx - hexBlockStart)
                            blocks += HexCommandBlock(block)
                        }

                        hexBlockStart = idx + 1
                        blockType = 1
                    }
                    1 -> if (hex[idx] == ']') {
                        // Empty brackets such as [] are a syntax error.
                        if (hexBlockStart >= idx) throw IOException("Syntax error in parametrized command")

                        val name = hex.substring(hexBlockStart, idx)
                        blocks += PlaceholderCommandBlock(
                            name,
                            (params?.optJSONObject(name)?.optInt("FIXED_LENGTH") ?: 0) / 2,
                        )
                        hexBlockStart = idx + 1
                        blockType = 0
                    }
                }

                idx++
            }

            // Hex text after the last placeholder becomes the final block.
            if (blockType == 0 && hexBlockStart < idx) {
                val block = parseByteArrayString(hex, hexBlockStart, idx - hexBlockStart)
                blocks += HexCommandBlock(block)

            }

            return ParametrisedCommandImpl(blocks, hasChecksum)
        }

        /**
         * Shortcut for a command made of a single hex block with no placeholders.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun parse(hex: String, hasChecksum: Boolean): ParametrisedCommandImpl =
            ParametrisedCommandImpl(listOf(HexCommandBlock(parseByteArrayString(hex))), hasChecksum)

        @Throws(IOException::class)
        fun deserialize(input: DataInputStream): ParametrisedCommandImpl {
            val hasChecksum = input.readBoolean()
            // Reads the layout written by serialize; counts and lengths are read unsigned to match
            // writeByte and writeShort.
            val count = input.readByte().toInt() and 0xff
            val commands = mutableListOf<CommandBlock>()
            repeat(count) {
                when (val blockType = input.readByte().toInt() and 0xff) {
                    1 -> {
                        val size = input.readShort().toInt() and 0xffff
                        val data = ByteArray(size)
                        input.readFully(data)
                        commands.add(HexCommandBlock(data))
                    }
                    2 -> {
                        val name = input.readUTF()
                        val size = input.readInt()
                        commands.add(PlaceholderCommandBlock(name, size))
                    }
                    else -> throw IOException("Unsupported command tag $blockType")
                }
            }

            return ParametrisedCommandImpl(commands, hasChecksum)
        }
    }
}
