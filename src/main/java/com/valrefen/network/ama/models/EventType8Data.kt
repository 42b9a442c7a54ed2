package com.valrefen.network.ama.models

import kotlinx.serialization.Serializable

/**
 * Event type 8 message data
 */
@Serializable
data class EventType8Data(
    val packageId: String? = null,
    val sent: Boolean? = null
)
