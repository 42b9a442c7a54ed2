/*
 * Holds the parameters of one command and converts them to and from JSON objects with Android's
 * streaming reader and writer. The command type is fixed when the object is built and decides
 * which typed flag set, if any, the raw flags string is read as; the other fields are plain
 * mutable values. toJson produces a standalone object string, while addJsonObject writes the same
 * fields as a named member into an object the caller already has open. parse in the companion
 * reads one object back and leaves the reader just after its closing brace.
 */
package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.IOException
import java.io.StringWriter

class CommandParameters(val commandType: CommandType) {
    /**
     * The constant names double as the JSON member names, so renaming one changes the wire format
     * for both reading and writing.
     */
    private enum class Keys {
        criticalFlags,
        flags,
        targets,
        startDate,
        endDate,
        wildcards;
    }

    var criticalFlags: String? = null
    var flags: String ? = null
    var startDate: String? = null
    var endDate: String? = null
    var wildcards: List<String>? = null
    var targets: List<String>? = null

    /**
     * Returns null for every other command type, and that null is what keeps the flags member out
     * of the output.
     */
    fun getMiddlewareLogFlags(): Set<MiddlewareLogFlags>? {
        return if (commandType == CommandType.GetMiddlewareLogFiles) {
            MiddlewareLogFlags.getMiddlewareLogFlags(flags)
        } else null
    }

    fun getDeviceConfigLogFlags(): Set<DeviceConfigFlags>? {
        return if (commandType == CommandType.GetDeviceConfigs) {
            DeviceConfigFlags.getDeviceConfigFlags(flags)
        } else null
    }

    fun toJson(): String {
        val writer = StringWriter()
        JsonWriter(writer).use { jsonWriter ->
            jsonWriter.beginObject()
            // Unset string fields are passed as null and come out as JSON nulls rather than being
            // left out.
            jsonWriter.name(Keys.criticalFlags.name).value(criticalFlags)
            // The command type decides which kind of flags, if any, is written
            getDeviceConfigLogFlags()?.let { deviceConfigFlags ->
                jsonWriter.name(Keys.flags.name).value(DeviceConfigFlags.toJsonString(deviceConfigFlags))
            }
            getMiddlewareLogFlags()?.let { middlewareLogFlags ->
                jsonWriter.name(Keys.flags.name).value(MiddlewareLogFlags.toJsonString(middlewareLogFlags))
            }
            jsonWriter.name(Keys.startDate.name).value(startDate)
            jsonWriter.name(Keys.endDate.name).value(endDate)
            // A null list omits the member entirely, while an empty list is written as [].
            wildcards?.let { addJsonStringArray(it, Keys.wildcards.name, jsonWriter) }
            targets?.let { addJsonStringArray(it, Keys.targets.name, jsonWriter) }
            jsonWriter.endObject()
        }
        return writer.toString()
    }

    /**
     * The caller must already have an object open on jsonWriter. The fields written here mirror
     * toJson and must be kept in step with it.
     */
    fun addJsonObject(name: String, jsonWriter: JsonWriter) {
        jsonWriter.name(name); jsonWriter.beginObject()
        jsonWriter.name(Keys.criticalFlags.name).value(criticalFlags)
        // The command type decides which kind of flags, if any, is written
        getDeviceConfigLogFlags()?.let { deviceConfigFlags ->
            jsonWriter.name(Keys.flags.name).value(DeviceConfigFlags.toJsonString(deviceConfigFlags))
        }
        getMiddlewareLogFlags()?.let { middlewareLogFlags ->
            jsonWriter.name(Keys.flags.name).value(MiddlewareLogFlags.toJsonString(middlewareLogFlags))
        }
        jsonWriter.name(Keys.startDate.name).value(startDate)
        jsonWriter.name(Keys.endDate.name).value(endDate)
        wildcards?.let { addJsonStringArray(it, Keys.wildcards.name, jsonWriter) }
        targets?.let { addJsonStringArray(it, Keys.targets.name, jsonWriter) }
        jsonWriter.endObject()
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun parse(reader: JsonReader, commandType: CommandType): CommandParameters {
            // Lists default to empty rather than null, so a parsed instance always writes both
            // arrays on output, even if the input lacked them.
            var wildcards: List<String> = emptyList()
            var targets: List<String> = emptyList()
            var flags: String? = null
            var criticalFlags: String? = null
            var startDate: String? = null
            var endDate: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                val name: String = reader.nextName()
                // A JSON null leaves the field at its default, the same as an absent member.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    continue
                }
                when (name) {
                    Keys.criticalFlags.name -> criticalFlags = reader.nextString()
                    Keys.endDate.name -> endDate = reader.nextString()
                    Keys.startDate.name -> startDate = reader.nextString()
                    Keys.wildcards.name -> wildcards = parseStringList(reader)
                    Keys.flags.name -> flags = reader.nextString()
                    Keys.targets.name -> targets = parseStringList(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // The flags string is stored raw and is only interpreted against the command type when
            // it is read through the flag getters.
            val parameters = CommandParameters(commandType)
            parameters.criticalFlags = criticalFlags; parameters.flags = flags; parameters.targets = targets; parameters.startDate = startDate; parameters.endDate = endDate; parameters.wildcards = wildcards
            return parameters
        }

        @Throws(IOException::class)
        private fun parseStringList(reader: JsonReader): List<String> {
            val list: MutableList<String> = ArrayList()
            reader.beginArray()
            while (reader.hasNext()) { list.add(reader.nextString()) }
            reader.endArray(); return list
        }
    }

    /**
     * Writes a named array member whose elements keep the list's order.
     */
    private fun addJsonStringArray(strings: List<String>, name: String, jsonWriter: JsonWriter) {
        jsonWriter.name(name); jsonWriter.beginArray()
        for (string in strings) { jsonWriter.value(string) }
        jsonWriter.endArray()
    }
}
