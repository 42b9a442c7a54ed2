package com.valrefen.network.ama.models

import android.util.JsonWriter

/**
 * The eventData object of an AMA event, written on its own or into an open writer.
 */
interface EventData {
    fun toJson(): String

    fun addJsonObject(jsonWriter: JsonWriter)
}
