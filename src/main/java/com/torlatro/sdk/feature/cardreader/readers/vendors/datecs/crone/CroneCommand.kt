package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.io.toHexString

/**
 * One message to or from a Datecs reader: a command code, its mode and its data. A reply carries
 * the [sequence] of the command it answers.
 */
internal class CroneCommand(
    val command: Short,
    val mode: Int,
    val data: ByteArray,
    val sequence: Int = 0,
) {
    fun withSequence(sequence: Int) = CroneCommand(command, mode, data, sequence)

    override fun toString() = "CroneCommand(0x%04x, mode 0x%04x, #%d, %s)".format(command, mode, sequence, data.toHexString())
}

internal class CommandBuilder(private val command: Short, private val mode: Int) {
    private var data = ByteArray(0)

    fun data(data: ByteArray) = apply { this.data = data }

    fun build() = CroneCommand(command, mode, data)
}

/**
 * What a reader says about itself in reply to the device info command: tag-length-value
 * entries, C3 the serial number, C2 the hardware model name, CC the colour code and D3 the
 * Bluetooth address.
 */
internal data class DeviceInfo(
    val serial: String?,
    val hardwareModel: String?,
    val readerColor: Int?,
    val bluetoothAddress: String?,
)

internal fun CroneCommand.toDeviceInfo(): DeviceInfo {
    val values = mutableMapOf<Int, ByteArray>()
    var i = 0
    while (i + 2 <= data.size) {
        val tag = data[i].toInt() and 0xFF
        val length = data[i + 1].toInt() and 0xFF
        if (i + 2 + length > data.size) break
        values[tag] = data.copyOfRange(i + 2, i + 2 + length)
        i += 2 + length
    }
    return DeviceInfo(
        serial = values[0xC3]?.decodeToString(),
        hardwareModel = values[0xC2]?.decodeToString(),
        readerColor = values[0xCC]?.firstOrNull()?.toInt(),
        bluetoothAddress = values[0xD3]?.joinToString(":") { "%02X".format(it) },
    )
}

/** An unknown or missing code is [ReaderColor.Unknown]. */
internal fun Int?.toReaderColor(): ReaderColor =
    this?.let { code -> runCatching { ReaderColor.deserialize(code) }.getOrNull() } ?: ReaderColor.Unknown
