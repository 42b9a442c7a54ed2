/*
 * Bridges a Bluetooth peripheral to byte-array reads and writes by finding one service by UUID and
 * opening readers and writers on its RX, TX, CN and PW characteristics. A channel is null when the
 * service or characteristic is missing or lacks the needed capability, and the matching method
 * then returns null or false. The CN reader is built during construction, so the service lookup
 * runs then rather than on first use. Channel calls run in runInterruptible so coroutine
 * cancellation can interrupt them.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueReader
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.bluetooth.Service
import com.torlatro.sdk.feature.cardreader.bluetooth.StreamableCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.WritableCharacteristic
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.io.DataChunk
import kotlinx.coroutines.runInterruptible

internal class BluetoothTransportReaderWriter(
    private val peripheral: Peripheral,
) : PowerTransportReaderWriter {
    override val type: TransportType = TransportType.Bluetooth

    /**
     * Any exception while listing services yields null here, which in turn makes every channel
     * below null.
     */
    private val service: Service? by lazy {
        try {
            peripheral.services.find { it.uuid == DATECS_V3_MAIN_SERVICE_UUID }
        } catch (e: Exception) {
            null
        }
    }

    private val reader: CharacteristicValueReader? by lazy {
        (service?.characteristics?.find { it.uuid == DATECS_V3_CHARACTERISTIC_RX } as? StreamableCharacteristic)?.newReader()
    }

    private val writer: CharacteristicValueWriter? by lazy {
        (service?.characteristics?.find { it.uuid == DATECS_V3_CHARACTERISTIC_TX } as? WritableCharacteristic)?.newWriter()
    }

    // Created eagerly, unlike the other readers and writers
    private val cnReader: CharacteristicValueReader? =
        (service?.characteristics?.find { it.uuid == DATECS_V3_CHARACTERISTIC_CN } as? StreamableCharacteristic)?.newReader()

    /**
     * The CN UUID is opened twice, as a stream for readCn and as writable for writeCn.
     */
    private val cnWriter: CharacteristicValueWriter? by lazy {
        (service?.characteristics?.find { it.uuid == DATECS_V3_CHARACTERISTIC_CN } as? WritableCharacteristic)?.newWriter()
    }

    private val pwReader: CharacteristicValueReader? by lazy {
        (service?.characteristics?.find { it.uuid == DATECS_V3_CHARACTERISTIC_PW } as? StreamableCharacteristic)?.newReader()
    }

    override suspend fun disconnect() {
        // Closes the channels in a fixed order; any channel that is null is skipped.
        runInterruptible {
            reader?.close()
            writer?.close()
            cnReader?.close()
            cnWriter?.close()
            pwReader?.close()
        }
    }

    override val asConnection: ReaderConnection = ReaderConnection.Bluetooth

    /**
     * Returns null when there is no RX reader or its read returns null.
     */
    override suspend fun read(): ByteArray? = runInterruptible { reader?.read() }?.copyOfRange()

    override suspend fun readCn(): ByteArray? = runInterruptible { cnReader?.read() }?.copyOfRange()

    override suspend fun readPw(): ByteArray? = runInterruptible { pwReader?.read() }?.copyOfRange()

    override suspend fun write(byteArray: ByteArray): Boolean {
        // Without a TX writer, returns false and attempts no write.
        val writer = writer ?: return false
        // Any exception thrown by the write is turned into false instead of being propagated.
        return try {
            runInterruptible { writer.write(DataChunk.wrap(byteArray)) }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Follows the same rules as write, but on the CN channel.
     */
    override suspend fun writeCn(byteArray: ByteArray): Boolean {
        val cnWriter = cnWriter ?: return false
        return try {
            runInterruptible { cnWriter.write(DataChunk.wrap(byteArray)) }
            true
        } catch (e: Exception) {
            false
        }
    }
}
