package com.valrefen.fcc

/**
 * What a lane's POI device shows between transactions: its idle screen or a message.
 */
sealed class FccDisplayRequest {
    object IdleScreen : FccDisplayRequest()

    class MessageScreen(val message: String) : FccDisplayRequest()
}
