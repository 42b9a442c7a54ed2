package com.valrefen.castles

import kotlinx.coroutines.channels.Channel

class CastlesPrinterDispatcher(private val printerDriver: CastlesPrinterDriver) {
    private val channel = Channel<Unit>(Channel.CONFLATED)

    /**
     * The print runs in the caller's coroutine. Sending into the conflated channel never suspends.
     */
    suspend fun print(text: String) {
        channel.apply {
            printerDriver.print(text)
            send(Unit)
        }
    }
}
