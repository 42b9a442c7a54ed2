package com.valrefen.ram.comm

import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamProgress

/**
 * What a RamChannel reports to its driver: completed messages, progress and communication errors.
 */
interface RamMessageReceivedCallbacks {
    fun messageReceived(message: RamMessage?)
    fun updateProgress(message: RamProgress)
    fun deviceCommError(message: String, e: Exception)
}
