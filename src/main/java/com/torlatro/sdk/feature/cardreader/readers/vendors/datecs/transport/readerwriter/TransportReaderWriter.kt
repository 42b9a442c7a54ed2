/*
 * Defines the common link contract for a reader: its type, its connection value, disconnect, read
 * and write. A factory picks the implementation for each link kind. Bluetooth links are built from
 * a peripheral alone, while USB and dock links share the factory's UsbManager and differ only in
 * implementation class. The UUID constants are named as the main service and its PW, CN, RX and TX
 * characteristics.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

import java.util.UUID

internal val DATECS_V3_MAIN_SERVICE_UUID =
    UUID.fromString("45839C65-9F4D-6A5F-2A43-A45B9532AAB4")
internal val DATECS_V3_CHARACTERISTIC_PW =
    UUID.fromString("5aaa36f3-663e-55dd-fe3b-eea441abf1ae")
internal val DATECS_V3_CHARACTERISTIC_CN =
    UUID.fromString("5e5314e2-2f7d-e430-550a-ff025e54feae")
internal val DATECS_V3_CHARACTERISTIC_RX =
    UUID.fromString("1fc1aa53-c454-cc24-2a76-e654afec4d9e")
internal val DATECS_V3_CHARACTERISTIC_TX =
    UUID.fromString("c20de3bd-f3ef-40aa-314e-fab34daba1d4")

internal interface TransportReaderWriter {
    val type: TransportType

    suspend fun disconnect()

    val asConnection: ReaderConnection

    // read may return null and write reports success as a Boolean, so callers must handle both
    // failure forms.
    suspend fun read(): ByteArray?
    suspend fun write(byteArray: ByteArray): Boolean

    // One factory holds one UsbManager, so every USB and dock reader-writer it creates talks
    // through that same manager.
    class FactoryImpl(private val usbManager: UsbManager) : Factory {

        override fun createBluetooth(peripheral: Peripheral): TransportReaderWriter {
            return BluetoothTransportReaderWriter(
                peripheral = peripheral
            )
        }

        override fun createUsb(usbDevice: UsbDevice): TransportReaderWriter {
            return UsbTransportReaderWriter(
                usbManager = usbManager,
                usbDevice = usbDevice
            )
        }

        override fun createDock(usbDevice: UsbDevice): TransportReaderWriter {
            return DockUsbTransportReaderWriter(
                usbManager = usbManager,
                usbDevice = usbDevice
            )
        }
    }

    // USB and dock both take a UsbDevice, so only the method the caller picks decides whether the
    // link reports itself as Usb or Dock.
    interface Factory {
        fun createBluetooth(peripheral: Peripheral): TransportReaderWriter
        fun createUsb(usbDevice: UsbDevice): TransportReaderWriter
        fun createDock(usbDevice: UsbDevice): TransportReaderWriter
    }
}
