package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.StringWriter

class DataPayload internal constructor() {
    companion object {
        /**
         * Constant names are matched against JSON keys verbatim, so renaming one changes which key
         * is read.
         */
        private enum class Keys {
            location,
            hash,
            signature,
            storageType,
            files
        }

        /**
         * Mutable holder filled while reading; values are copied onto a new DataPayload only after
         * endObject returns.
         */
        private data class ParseRes(
            var location: String? = null,
            var hash: String? = null,
            var signature: String? = null,
            var storageType: Int? = null,
            var files: ArrayList<DownloadFirmwareFile>? = null,
        )

        /**
         * A method to parse data passed in as JSON into the object.
         *
         * @param reader The JsonReader.
         */
        fun parse(reader: JsonReader): DataPayload {
            val dataPayloadParseResponse = ParseRes()
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // A JSON null is consumed and leaves the field null, the same as an absent key.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                } else {
                    extractToken(reader, name, dataPayloadParseResponse)
                }
            }
            reader.endObject()
            val dataPayload = DataPayload()
            dataPayload.location = dataPayloadParseResponse.location
            dataPayload.hash = dataPayloadParseResponse.hash
            dataPayload.signature = dataPayloadParseResponse.signature
            dataPayload.storageType = dataPayloadParseResponse.storageType
            dataPayload.files = dataPayloadParseResponse.files

            return dataPayload
        }

        /**
         * A method to extract data passed into the object.
         *
         * @param reader The JsonReader.
         * @param key name of the next key in the tokenized json.
         * @param dataPayloadParseResponse DataPayload parsed data extractor.
         */
        private fun extractToken(
            reader: JsonReader,
            key: String?,
            dataPayloadParseResponse: ParseRes
        ) {
            when (key) {
                Keys.location.name -> dataPayloadParseResponse.location = reader.nextString()
                Keys.hash.name -> dataPayloadParseResponse.hash = reader.nextString()
                Keys.signature.name -> dataPayloadParseResponse.signature = reader.nextString()
                // nextInt throws if the value is not an integer, which aborts the whole parse.
                Keys.storageType.name -> dataPayloadParseResponse.storageType = reader.nextInt()
                Keys.files.name -> extractTokenFiles(reader, dataPayloadParseResponse)
                else -> {
                    reader.skipValue()
                }
            }
        }

        /**
         * A method to extract data passed into the object for files.
         *
         * @param reader The JsonReader.
         * @param dataPayloadParseResponse extracted object.
         */
        private fun extractTokenFiles(
            reader: JsonReader,
            dataPayloadParseResponse: ParseRes
        ) {
            // The list is created only once, so a repeated "files" key appends to the earlier
            // entries, and an empty array yields an empty list rather than null.
            if (dataPayloadParseResponse.files == null) dataPayloadParseResponse.files =
                arrayListOf()
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                while (reader.hasNext()) {
                    val file = DownloadFirmwareFile.parse(reader)
                    dataPayloadParseResponse.files?.add(file)
                }
                reader.endArray()
            } else {
                reader.beginObject()
                while (reader.hasNext()) {
                    val file = DownloadFirmwareFile.parse(reader)
                    dataPayloadParseResponse.files?.add(file)
                }
                reader.endObject()
            }
        }
    }

    var location: String? = null
    var hash: String? = null
    var signature: String? = null
    var storageType: Int? = null
    var files: List<DownloadFirmwareFile>? = null

    /**
     * A method to return a payload json string.
     *
     * @return A json string.
     */
    fun toJson(): String {
        val stringBuilder = StringWriter()
        val jsonWriter: JsonWriter = JsonWriter(stringBuilder)

        jsonWriter.beginObject()
        // Null fields are written as JSON null rather than left out, so the same keys always
        // appear.
        jsonWriter.name("location").value(location)
        jsonWriter.name("hash").value(hash)
        jsonWriter.name("signature").value(signature)
        jsonWriter.name("storageType").value(storageType)
        // Each file writes its own entry under the key "files", one per element.
        files?.forEach {
            it.addJsonObject("files", jsonWriter)
        }

        jsonWriter.endObject()

        return stringBuilder.toString()
    }

    /**
     * A method to add a payload into a json writer.
     *
     * @param name Name of payload.
     * @param jsonWriter JsonWriter to write into.
     */
    fun addJsonObject(name: String, jsonWriter: JsonWriter) {
        // Writes the same fields as toJson, but nested under the given name in a writer the caller
        // owns; keep the two in step.
        jsonWriter.name(name)
        jsonWriter.beginObject()

        jsonWriter.name("location").value(location)
        jsonWriter.name("hash").value(hash)
        jsonWriter.name("signature").value(signature)
        jsonWriter.name("storageType").value(storageType)
        files?.forEach {
            it.addJsonObject("files", jsonWriter)
        }

        jsonWriter.endObject()
    }
}
