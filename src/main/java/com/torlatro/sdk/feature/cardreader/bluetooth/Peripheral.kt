package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.io.DataChunk
import java.io.Closeable
import java.util.UUID

/**
 * A connected Bluetooth LE device and its GATT services; reading [services] fails once the
 * device is gone. [onShutdownCallback] is called once the connection ends (at once when it has
 * already ended).
 */
interface Peripheral {
    val services: List<Service>

    var onShutdownCallback: (() -> Unit)?
}

interface Service {
    val uuid: UUID
    val characteristics: List<Characteristic>
}

interface Characteristic {
    val uuid: UUID
}

/** A characteristic whose notified values can be read in order. */
interface StreamableCharacteristic : Characteristic {
    fun newReader(): CharacteristicValueReader
}

interface WritableCharacteristic : Characteristic {
    fun newWriter(): CharacteristicValueWriter
}

/** Blocks until the next value arrives; null once closed. */
interface CharacteristicValueReader : Closeable {
    fun read(): DataChunk?
}

/** Blocks until the device took the value; throws when it cannot be written. */
interface CharacteristicValueWriter : Closeable {
    fun write(data: DataChunk)
}
