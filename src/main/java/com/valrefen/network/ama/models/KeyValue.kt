package com.valrefen.network.ama.models

import android.util.JsonWriter

/**
 * A name and value reported to AMA as application or machine data.
 */
data class KeyValue(val key: String, val value: String) {
    companion object {
        /**
         * Writes the pairs as an array of {"key":..,"value":..} objects.
         */
        @JvmStatic
        fun toJsonArray(jsonWriter: JsonWriter, values: List<KeyValue>) {
            jsonWriter.beginArray()
            values.forEach { jsonWriter.beginObject().name("key").value(it.key).name("value").value(it.value).endObject() }
            jsonWriter.endArray()
        }
    }
}
