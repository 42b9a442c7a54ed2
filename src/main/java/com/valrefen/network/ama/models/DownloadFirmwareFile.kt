package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter

/**
 * Download Firmware File - Represents a file to be downloaded during firmware update
 */
class DownloadFirmwareFile {
    var hash: String? = null
    var locations: List<String>? = null
    var operation: Int? = null
    var signature: String? = null

    /**
     * Writes a JSON object representation of this DownloadFirmwareFile to the given JsonWriter
     *
     * @param name the name under which the object is written
     * @param jsonWriter the JsonWriter to write the object to
     */
    fun addJsonObject(name: String, jsonWriter: JsonWriter) {
        jsonWriter.name(name)
        jsonWriter.beginObject()
        jsonWriter.name("hash").value(hash)
        // hash is always written, as JSON null when unset; the locations key is left out entirely
        // when null.
        locations?.addJsonStringArray("locations", jsonWriter)
        jsonWriter.endObject()
    }

    private fun List<String>.addJsonStringArray(name: String, jsonWriter: JsonWriter) {
        jsonWriter.name(name)
        jsonWriter.beginArray()
        forEach { jsonWriter.value(it) }
        jsonWriter.endArray()
    }

    companion object {
        /**
         * Parse a DownloadFirmwareFile object from a JsonReader
         *
         * @param reader JsonReader to parse the object from
         * @return DownloadFirmwareFile object
         */
        @JvmStatic
        fun parse(reader: JsonReader): DownloadFirmwareFile {
            // Defaults to an empty list, so a parsed file never has null locations even when the
            // key is absent or null.
            var locations: List<String> = emptyList()
            var signature: String? = null
            var hash: String? = null
            var operation: Int? = null

            // Accepts a reader either at the object's opening brace or already inside the object,
            // and closes the object only if it opened it, so the caller's nesting stays balanced.
            var weStartedTheObject = if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject()
                true
            } else {
                false
            }

            while (reader.hasNext()) {
                val name = reader.nextName()
                // A JSON null value is consumed and leaves the field at its default.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                } else {
                    when (name) {
                        "locations" -> locations = parseStringList(reader)
                        "signature" -> signature = reader.nextString()
                        "hash" -> hash = reader.nextString()
                        "operation" -> operation = reader.nextInt()
                        else -> reader.skipValue()
                    }
                }
            }

            if (weStartedTheObject) {
                reader.endObject()
            }

            return DownloadFirmwareFile().also {
                it.hash = hash
                it.locations = locations
                it.signature = signature
                it.operation = operation
            }
        }

        /**
         * Parse a list of Strings from a JsonReader by advancing into the array and
         * reading each element as a String
         *
         * @param reader JsonReader positioned at the array
         * @return the parsed strings
         */
        private fun parseStringList(reader: JsonReader): List<String> {
            val strings = ArrayList<String>()
            // Expects the reader positioned at the array's opening bracket.
            reader.beginArray()
            while (reader.hasNext()) {
                val string = reader.nextString()
                strings.add(string)
            }
            reader.endArray()
            return strings
        }

        /**
         * Concatenates the hash and locations of each DownloadFirmwareFile into a string
         *
         * @return the concatenated string
         */
        @JvmStatic
        fun Set<DownloadFirmwareFile>.toJsonString(): String {
            // Appends each hash followed by its list's toString, e.g. hash "ab" with locations
            // ["x","y"] gives "ab[x, y]"; a null hash appends "null". Order follows the set's
            // iteration order.
            return buildString {
                for (file in this@toJsonString) {
                    append(file.hash)
                    append(file.locations)
                }
            }
        }

        private enum class Keys {
            hash,
            locations,
            operation,
            signature
        }
    }
}
