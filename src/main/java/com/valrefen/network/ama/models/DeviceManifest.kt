/*
 * Builds and reads the manifest describing a device: its identifier, library version, required
 * DeviceDetails, an optional DeviceConfiguration and an optional file list. Writing delegates each
 * nested part to that model's own addJsonObject, and parse walks the top-level object, handing the
 * reader to each model's parser at the matching key. Parsing requires only deviceDetails; the
 * other fields fall back to empty strings or null.
 */
package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.io.StringWriter
import java.nio.charset.StandardCharsets

data class DeviceManifest (private val poiDeviceIdentifier: String,
                           private val libraryVersion: String,
                           private val deviceDetails: DeviceDetails,
                           private val deviceConfiguration: DeviceConfiguration?,
                           private val files: Iterable<DeviceFile>?): EventData
{
    override fun toJson(): String {

        // The writer collects its output in memory, so the returned string is the whole manifest
        // as one JSON object.
        val stringWriter = StringWriter()
        val jsonWriter = JsonWriter(stringWriter)
        addJsonObject(jsonWriter)

        return stringWriter.toString()
    }

    override fun addJsonObject(jsonWriter: JsonWriter) {
        jsonWriter.beginObject()
        jsonWriter.name("poiDeviceIdentifier").value(poiDeviceIdentifier)
        jsonWriter.name("libraryVersion").value(libraryVersion)
        jsonWriter.name("deviceDetails")
        deviceDetails.addJsonObject(jsonWriter)
        // No key is written here before the configuration call, unlike deviceDetails and files; a
        // null configuration adds nothing.
        deviceConfiguration?.addJsonObject(jsonWriter)
        // A null file list omits the key, while an empty list writes an empty array.
        if (files != null) {
            jsonWriter.name("files")
            jsonWriter.beginArray()
            for (file in files) {
                file.addJsonObject(jsonWriter)
            }
            jsonWriter.endArray()
        }
        jsonWriter.endObject()
    }

    companion object {
        fun parse(json: String): DeviceManifest
        {
            // The string is encoded to UTF-8 bytes and decoded again as UTF-8 for the reader; use
            // closes the reader even when a parser throws, and the inline return below leaves
            // parse directly.
            JsonReader(InputStreamReader(ByteArrayInputStream(json.toByteArray(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8)).use {
                var poiDeviceIdentifier = ""
                var libraryVersion = ""
                var deviceDetails: DeviceDetails? = null
                var deviceFiles: List<DeviceFile>? = null
                var deviceConfiguration: DeviceConfiguration? = null
                it.beginObject()
                while (it.hasNext()) {
                    val name = it.nextName()
                    if (it.peek() == JsonToken.NULL) {
                        it.nextNull()
                    } else {
                        when (name) {
                            "libraryVersion" -> {
                                libraryVersion = it.nextString()
                            }
                            "poiDeviceIdentifier" -> {
                                poiDeviceIdentifier = it.nextString()
                            }
                            "deviceDetails" -> {
                                deviceDetails = DeviceDetails.parse(it)
                            }
                            "files" -> {
                                deviceFiles = DeviceFile.parseArray(it)
                            }
                            "ram","upp","rba" -> {
                                deviceConfiguration = DeviceConfiguration.parse(name, it)
                            }
                            else -> it.skipValue()
                        }
                    }
                }
                it.endObject()

                if (deviceDetails == null) {
                    throw Exception("Must have device details")
                }

                return DeviceManifest(poiDeviceIdentifier, libraryVersion, deviceDetails!!,
                                      deviceConfiguration, deviceFiles)
            }
        }
    }
}
