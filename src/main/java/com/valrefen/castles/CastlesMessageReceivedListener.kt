package com.valrefen.castles

import com.valrefen.castles.comm.CastlesMessage

/**
 * Receives the messages the terminal's readers, kernels, dialogs and printer report to the driver.
 */
fun interface CastlesMessageReceivedListener {
    fun messageReceived(message: CastlesMessage)
}
