/*
 * Describes one file by name, archive file and checksum, and maps lists of them to and from a JSON
 * array; parseArray consumes the whole array and calls the private parse once per element object.
 */
package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter

data class DeviceFile (private val filename: String, private val archiveFile: String?, private val checksum: String?) {

    fun addJsonObject(jsonWriter: JsonWriter) {
        jsonWriter.beginObject()
        jsonWriter.name("name").value(filename)
        // A null archiveFile or checksum is written as a JSON null value, so both keys are always
        // present in the output.
        jsonWriter.name("archiveFile").value(archiveFile)
        jsonWriter.name("checksum").value(checksum)
        jsonWriter.endObject()
    }

    companion object {

        fun parseArray(jsonReader: JsonReader): List<DeviceFile> {
            val deviceFiles = mutableListOf<DeviceFile>()
            jsonReader.beginArray()
            while (jsonReader.hasNext()) {
                deviceFiles.add(parse(jsonReader))
            }
            jsonReader.endArray()
            return deviceFiles
        }

        private fun parse(jsonReader: JsonReader) : DeviceFile {
            var filename = ""
            // Unlike filename these are nullable, yet they start as empty strings, so a missing
            // key or a JSON null gives "" rather than null.
            var archiveFile: String? = ""
            var checksum: String? = ""

            jsonReader.beginObject()
            while (jsonReader.hasNext()) {
                val name = jsonReader.nextName()
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull()
                } else {
                    when (name) {
                        "name" -> filename = jsonReader.nextString()
                        "archiveFile" -> archiveFile = jsonReader.nextString()
                        "checksum" -> checksum = jsonReader.nextString()
                        else -> jsonReader.skipValue()
                    }
                }
            }
            jsonReader.endObject()

            return DeviceFile(filename, archiveFile, checksum)
        }
    }
}
