package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter

/**
 * deviceType is not read from the JSON; it becomes the enclosing key in addJsonObject.
 */
data class DeviceConfiguration(private val deviceType: String, private val configurations: Map<String, String>?) {
    companion object {

        /**
         * A method to parse a device configuration from json.
         *
         * @param deviceType the device type any additional data is associated with.
         * @param jsonReader Parses additional data json.
         * @return The parsed device configuration.
         */
        fun parse(deviceType: String, jsonReader: JsonReader): DeviceConfiguration {
            var configurations: Map<String, String>? = null

            jsonReader.beginObject()
            while (jsonReader.hasNext()) {
                val name = jsonReader.nextName()

                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull()
                } else {
                    if (name == "configurations") {
                        // An absent or null "configurations" leaves the map null; other keys are
                        // skipped, so unknown fields are tolerated.
                        configurations = parseArray(jsonReader)
                    } else {
                        jsonReader.skipValue()
                    }
                }
            }
            jsonReader.endObject()

            return DeviceConfiguration(deviceType, configurations)
        }

        /**
         * A method to parse an array of name/value objects into a map.
         *
         * @param jsonReader Parses additional data json.
         */
        private fun parseArray(jsonReader: JsonReader): Map<String, String> {
            // A hash map keeps no array order, and a repeated name keeps the last value read.
            val list = hashMapOf<String, String>()

            jsonReader.beginArray()
            while (jsonReader.hasNext()) {
                jsonReader.beginObject()
                // Reset for each object, so a name never carries over into the next entry.
                var key: String? = null
                var value: String? = null
                while (jsonReader.hasNext()) {
                    val name = jsonReader.nextName()

                    if (jsonReader.peek() == JsonToken.NULL) {
                        jsonReader.nextNull()
                    } else {
                        if (name == "name") {
                            key = jsonReader.nextString()
                        } else if (name == "value") {
                            value = jsonReader.nextString()
                        } else {
                            jsonReader.skipValue()
                        }
                    }
                }
                jsonReader.endObject()
                if (key != null && value != null) list[key] = value
            }
            jsonReader.endArray()

            return list
        }
    }

    /**
     * A method to convert this object to a json string and add it to a json writer.
     *
     * @param jsonWriter The JsonWriter.
     */
    fun addJsonObject(jsonWriter: JsonWriter) {
        jsonWriter.name(deviceType)
        jsonWriter.beginObject()

        jsonWriter.name("configurations")
        jsonWriter.beginArray()
        // A null map writes an empty array, so parsing the output again gives an empty map, not
        // null.
        configurations?.forEach {
            jsonWriter.beginObject()
            jsonWriter.name("name").value(it.key)
            jsonWriter.name("value").value(it.value)
            jsonWriter.endObject()
        }
        jsonWriter.endArray()

        jsonWriter.endObject()
    }
}
