/*
 * Models a server command and converts it to and from JSON. toJson writes the identifier and type,
 * then whichever of request, response and parameters are set. parse reads one object and parseList
 * reads an array, both through readCommand. Field names in both directions come from the private
 * Keys enum, so renaming a constant changes the JSON format. Parameters are parsed with the type
 * read so far, so key order in the input matters.
 */
package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringWriter
import java.nio.charset.StandardCharsets

/**
 * Only the identifier and type are constructor properties, so equals, hashCode and copy ignore the
 * request, response and parameters.
 */
data class Command(
    val commandIdentifier: String,
    val commandType: Int
) {
    var commandParameters : CommandParameters ?= null
    var request: DataPayload ?= null
    var response: DataPayload ?= null

    /**
     * Null parts are left out instead of being written as JSON null; each set part gets its key
     * name and the shared writer.
     */
    fun toJson(): String {
        val stringWriter = StringWriter()
        with (JsonWriter(stringWriter)) {
            beginObject()
            name(Keys.commandIdentifier.name).value(commandIdentifier)
            name(Keys.commandType.name).value(commandType)
            request?.addJsonObject(Keys.request.name,this)
            response?.addJsonObject(Keys.response.name,this)
            commandParameters?.addJsonObject(Keys.commandParameters.name,this)
            endObject()
        }
        return stringWriter.toString()
    }

    companion object {
        private enum class Keys {
            commandIdentifier,
            commandType,
            request,
            response,
            commandParameters
        }

        @Throws(IOException::class)
        fun parse(json: String): Command {
            // Kotlin's toByteArray encodes as UTF-8 by default, which matches the reader's
            // charset.
            val jsonInputStream = ByteArrayInputStream(json.toByteArray())
            val inputStreamReader = InputStreamReader(jsonInputStream, StandardCharsets.UTF_8)
            val jsonReader = JsonReader(inputStreamReader)
            // use closes the reader whether parsing succeeds or throws.
            return jsonReader.use {
                readCommand(it)
            }
        }

        @Throws(IOException::class)
        fun parseList(json: String): List<Command> {
            val jsonInputStream = ByteArrayInputStream(json.toByteArray())
            val inputStreamReader = InputStreamReader(jsonInputStream, StandardCharsets.UTF_8)
            val jsonReader = JsonReader(inputStreamReader)
            return jsonReader.use {
                readCommandsArray(it)
            }
        }

        @Throws(IOException::class)
        private fun readCommandsArray(reader: JsonReader): List<Command> {
            val commandList = mutableListOf<Command>()
            // The input must be a JSON array of command objects; an empty array gives an empty
            // list.
            reader.beginArray()
            while (reader.hasNext()) {
                commandList.add(readCommand(reader))
            }
            reader.endArray()
            return commandList
        }

        @Throws(IOException::class)
        private fun readCommand(reader: JsonReader): Command {
            reader.beginObject()
            // A missing or null field keeps its default, so a command without a type comes back
            // with -1.
            var commandType = -1
            var commandIdentifier = ""
            var request: DataPayload?= null
            var response: DataPayload?= null
            var commandParameters: CommandParameters?= null
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    Keys.commandIdentifier.name -> {
                        // Each key accepts an explicit JSON null and consumes it, which leaves the
                        // field at its default.
                        if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull()
                        } else {
                            commandIdentifier = reader.nextString()
                        }
                    }
                    Keys.commandType.name -> {
                        if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull()
                        } else {
                            commandType = reader.nextInt()
                        }
                    }
                    Keys.request.name -> {
                        if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull()
                        } else {
                            request = DataPayload.parse(reader)
                        }
                    }
                    Keys.response.name -> {
                        if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull()
                        } else {
                            response = DataPayload.parse(reader)
                        }
                    }
                    Keys.commandParameters.name -> {
                        if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull()
                        } else {
                            val type = CommandType
                            // This uses the type read so far: if commandParameters comes before
                            // commandType in the object, -1 is passed instead.
                            val commandType = type.getCommandType(commandType)
                            commandParameters = CommandParameters.parse(reader,commandType)
                        }
                    }
                    else -> {
                        // Unknown keys are skipped, so extra fields in the input do not stop
                        // parsing.
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()
            // The payloads and parameters are set after construction because they are not
            // constructor properties.
            val rv = Command(commandIdentifier, commandType)
            rv.response = response
            rv.request = request
            rv.commandParameters = commandParameters
            return rv
        }
    }
}
