/*
 * Exposes a channel of Bluetooth connection requests, and create caches one implementation
 * instance so that every caller sends to and receives from the same channel.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.bluetooth

import kotlinx.coroutines.channels.Channel

interface BluetoothConnectionRequestsRepository {

    val requests: Channel<BluetoothConnectionRequest>

    companion object {

        private var repository: BluetoothConnectionRequestsRepositoryImpl? = null

        // Synchronized so that concurrent first calls cannot each build a separate instance and
        // split the requests across two channels.
        @Synchronized
        fun create(): BluetoothConnectionRequestsRepository {
            return repository ?: BluetoothConnectionRequestsRepositoryImpl().also {
                repository = it
            }
        }
    }
}
