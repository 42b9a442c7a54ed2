/*
 * Holds a device's identifying details and converts them to and from one JSON object with
 * Android's streaming JsonReader and JsonWriter. addJsonObject writes into a writer the caller
 * already has open, and parse reads from a reader positioned at the object's start, so both can
 * nest inside a larger document. The key "version" carries deviceVersion in both directions.
 */
package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter

data class DeviceDetails(
    private val application: String,
    private val deviceVersion: String,
    private val modelNumber: String,
    private val manufacturer: String,
    private val serialNumber: String,
    private val connection: DeviceConnectionType,
    private val kifSerialNumber: String? = null) {

    enum class DeviceConnectionType {
        USB,
        BT,
        TCP,
        RS232
    }

    fun addJsonObject(jsonWriter: JsonWriter) {
        jsonWriter.beginObject()
        jsonWriter.name("application").value(this.application)
        jsonWriter.name("version").value(this.deviceVersion)
        jsonWriter.name("modelNumber").value(this.modelNumber)
        jsonWriter.name("manufacturer").value(this.manufacturer)
        jsonWriter.name("serialNumber").value(this.serialNumber)
        // kifSerialNumber is the only optional field; when it is null, its key is left out
        // entirely rather than written as a JSON null.
        if (kifSerialNumber != null) {
            jsonWriter.name("kifSerialNumber").value(this.kifSerialNumber)
        }
        jsonWriter.name("connection").value(connection.name)
        jsonWriter.endObject()
    }

    companion object {

        fun parse(jsonReader: JsonReader) : DeviceDetails {
            var application = ""
            var deviceVersion = ""
            var modelNumber = ""
            var manufacturer = ""
            var serialNumber = ""
            var kifSerialNumber: String? = null
            var connection : DeviceConnectionType? = null

            jsonReader.beginObject()
            while (jsonReader.hasNext()) {
                val name = jsonReader.nextName()
                // A JSON null for any key is consumed and ignored, so that field keeps its
                // default: an empty string, or null for kifSerialNumber and connection.
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull()
                } else {
                    when (name) {
                        "application" -> application = jsonReader.nextString()
                        "version" -> deviceVersion = jsonReader.nextString()
                        "modelNumber" -> modelNumber = jsonReader.nextString()
                        "manufacturer" -> manufacturer = jsonReader.nextString()
                        "serialNumber" -> serialNumber = jsonReader.nextString()
                        "kifSerialNumber" -> kifSerialNumber = jsonReader.nextString()
                        "connection" -> {
                            // The input is upper-cased before lookup, so "bt" or "Bt" both give
                            // BT; a name matching no constant makes valueOf throw
                            // IllegalArgumentException.
                            connection =
                                DeviceConnectionType.valueOf(jsonReader.nextString().uppercase())
                        }
                        else -> jsonReader.skipValue()
                    }
                }
            }
            jsonReader.endObject()

            // Connection is the only required field: a missing key or a null value ends parsing
            // with an exception, after the whole object has been consumed.
            if (connection == null) {
                throw java.lang.IllegalArgumentException("Must have a valid connection type")
            }

            return DeviceDetails(application, deviceVersion, modelNumber, manufacturer, serialNumber,
                connection, kifSerialNumber)
        }
    }
}
