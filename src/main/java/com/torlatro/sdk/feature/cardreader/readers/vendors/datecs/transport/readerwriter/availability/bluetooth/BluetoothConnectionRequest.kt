/*
 * Models a request to add or cancel a Bluetooth connection, each identified only by the device
 * address string.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.bluetooth

sealed interface BluetoothConnectionRequest {

    val address: String

    data class Add(
        override val address: String,
    ) : BluetoothConnectionRequest

    data class Cancel(
        override val address: String,
    ) : BluetoothConnectionRequest
}
