/*
 * Carries one PAL file's identity and validation outcome as event data, and converts it to and
 * from JSON with Android's streaming reader and writer. parse reads a flat object and keeps empty
 * strings for missing or null fields. It hands the validations array to
 * PalValidationError.parseArray. addJsonObject writes the same keys back and derives isValid from
 * whether any validation errors exist. toJson runs addJsonObject against a StringWriter and
 * returns the text.
 */
package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.IOException
import java.io.StringWriter

class PalEventData(
    val filename: String,
    val hash: String,
    val packageName: String,
    val variant: String,
    val version: String,
    val validationErrors: Iterable<PalValidationError>? = null,
) : EventData {
    /**
     * Written as eventDataType on output; parse reads that key but discards it, so a parsed object
     * always carries 1.
     */
    val eventDataType: Int = 1

    companion object {
        @Throws(IOException::class)
        fun parse(json: String): PalEventData {
            var filename: String = ""
            var hash: String = ""
            var packageName: String = ""
            var variant: String = ""
            var version: String = ""
            var validationErrors: Iterable<PalValidationError>? = null
            JsonReader(json.byteInputStream().reader()).use {
                it.beginObject()
                while (it.hasNext()) {
                    // Keys match exactly, including the lowercase packagename. eventDataType and
                    // isValid are consumed and dropped, unknown keys are skipped, and a JSON null
                    // leaves the field at its default.
                    when (it.nextName() ) {
                        "eventDataType" -> if (it.peek() == JsonToken.NULL) { it.nextNull() } else it.nextString()
                        "filename" -> if (it.peek() == JsonToken.NULL) { it.nextNull() } else filename = it.nextString()
                        "hash" -> if (it.peek() == JsonToken.NULL) { it.nextNull() } else hash = it.nextString()
                        "packagename" -> if (it.peek() == JsonToken.NULL) { it.nextNull() } else packageName = it.nextString()
                        "variant" -> if (it.peek() == JsonToken.NULL) { it.nextNull() } else variant = it.nextString()
                        "version" -> if (it.peek() == JsonToken.NULL) { it.nextNull() } else version = it.nextString()
                        "isValid" -> if (it.peek() == JsonToken.NULL) { it.nextNull() } else it.nextString()
                        "validations" -> if (it.peek() == JsonToken.NULL) { it.nextNull() } else validationErrors = PalValidationError.parseArray(it)
                        else -> it.skipValue()
                    }
                }
                it.endObject()

                return PalEventData(filename, hash, packageName, variant, version, validationErrors)
            }
        }
    }

    override fun toJson(): String {
        val sw = StringWriter()
        addJsonObject(JsonWriter(sw))
        return sw.toString()
    }

    override fun addJsonObject(jsonWriter: JsonWriter) {
        jsonWriter.beginObject()
            .name("eventDataType").value(eventDataType)
            .name("filename").value(filename)
            .name("hash").value(hash)
            .name("packagename").value(packageName)
            .name("variant").value(variant)
            .name("version").value(version)
        // A null list writes no isValid key. An empty list writes isValid "true", and a non-empty
        // one writes "false" followed by the errors array. Parsing ignores isValid, so a round
        // trip turns an empty list into null.
        validationErrors?.let {
            if (it.any()) {
                jsonWriter
                    .name("isValid").value("false")
                    .name("validations")
                it.addJsonObject(jsonWriter)
            } else {
                jsonWriter.name("isValid").value("true")
            }
        }
        jsonWriter.endObject()
    }
}
