package com.valrefen.network.ama.interfaces

import com.valrefen.network.ama.models.SyncAmaCommandsResult

/**
 * Receives the result of each command sync with the AMA server.
 */
fun interface SyncAmaCommandsCallback {
    fun onResult(result: SyncAmaCommandsResult)
}
