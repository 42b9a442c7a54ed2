package com.valrefen.ram.comm

/**
 * What a RamInputMessageHandler reports from the bytes it reads.
 */
interface RamInputMessageCallbacks {
    fun handleAck()
    fun handleNak()
    fun handleInvalidChecksum()
    fun handleMessage(message: ByteArray)
    fun handleError(e: Exception)
}
