package com.valrefen.network.ama.models.requests

/**
 * The optional fields that command and ecosystem event requests share.
 */
abstract class EventRequest {
    var applicationName: String? = null
    var aggregateName: String? = null
    var responseText: String? = null

    abstract fun toJson(): String
}
