/*
 * Serializable pair of optional package id and version, both null by default.
 */
package com.valrefen.network.ama.models

import kotlinx.serialization.Serializable

@Serializable
data class EventType9Data(
    val packageId: String? = null,
    val version: String? = null
)
