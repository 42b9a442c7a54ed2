package com.torlatro.sdk.feature.cardreader.readers.core.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommandImpl
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/**
 * A reader's configuration from the backend, made at [timestamp] for the reader software and
 * firmware versions named: the named commands, and what the reader supports.
 */
class ReaderConfiguration(
    val timestamp: Long,
    val softwareVersion: String,
    val firmwareVersion: String,
    val pinByPassSupport: PinByPassSupported,
    val softwareUpdate: ReaderSoftwareUpdate,
    val namedCommands: Map<String, NamedCommand>,
) {
    /** The named commands as stored: a count, then each name and its commands. */
    fun serializeCommands(): ByteArray = ByteArrayOutputStream().also { bytes ->
        DataOutputStream(bytes).use { out ->
            out.writeShort(namedCommands.size)
            namedCommands.forEach { (name, command) ->
                out.writeUTF(name)
                command.serialize(out)
            }
        }
    }.toByteArray()

    companion object {
        @Throws(IOException::class)
        fun create(
            timestamp: Long,
            softwareVersion: String,
            firmwareVersion: String,
            pinByPassSupport: PinByPassSupported,
            softwareUpdate: ReaderSoftwareUpdate,
            commands: ByteArray,
        ): ReaderConfiguration {
            val input = DataInputStream(ByteArrayInputStream(commands))
            val namedCommands = (0 until (input.readShort().toInt() and 0xFFFF)).associate {
                input.readUTF() to NamedCommandImpl.deserialize(input)
            }
            return ReaderConfiguration(timestamp, softwareVersion, firmwareVersion, pinByPassSupport, softwareUpdate, namedCommands)
        }
    }
}

/** Whether the reader lets the cardholder skip the PIN. */
enum class PinByPassSupported(private val code: Int) {
    Unknown(0),
    Supported(1),
    NotSupported(2);

    fun serialize() = code

    companion object {
        fun deserialize(code: Int) = values().firstOrNull { it.code == code } ?: Unknown
    }
}

/** Whether the reader's software must, may or need not be updated. */
enum class ReaderSoftwareUpdate(private val code: Int) {
    None(0),
    Optional(1),
    Required(2);

    fun serialize() = code

    companion object {
        fun deserialize(code: Int) = values().firstOrNull { it.code == code } ?: None
    }
}
