/*
 * Status report for one command, with optional text and event data.
 */
package com.valrefen.network.ama.models

data class CommandEventMessage(
    val commandId: String,
    val commandEvent: CommandEvent
) {
    var responseText: String? = null
    var eventData: EventData? = null
}
