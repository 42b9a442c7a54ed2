/*
 * Backs the requests with a rendezvous Channel, so each send suspends until a receiver takes the
 * request.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.bluetooth

import kotlinx.coroutines.channels.Channel

class BluetoothConnectionRequestsRepositoryImpl : BluetoothConnectionRequestsRepository {

    override val requests = Channel<BluetoothConnectionRequest>()
}
