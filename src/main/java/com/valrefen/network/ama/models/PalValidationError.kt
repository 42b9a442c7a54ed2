/*
 * Describes one mismatch between an expected and an actual value for a named setting, file or the
 * version, and moves lists of these through JSON. Instances come only from the checksum, setting
 * and version factories or from parseArray, which reads an array of objects with setting, expected
 * and actual keys. The private error type is never written, so every parsed error is marked
 * SETTING however it was created. toJsonArray builds a standalone array string, while
 * addJsonObject and the Iterable extension write into a writer the caller already holds open.
 */
package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.StringWriter

class PalValidationError private constructor(
    private val type: PalValidationErrorType,
    val setting: String,
    val expected: String,
    val actual: String,
) {
    companion object {
        fun checksum(file: String, expected: String, actual: String) = PalValidationError(
            PalValidationErrorType.CHECKSUM,
            file,
            expected,
            actual
        )

        fun setting(setting: String, expected: String, actual: String) = PalValidationError(
            PalValidationErrorType.SETTING,
            setting,
            expected,
            actual
        )

        /**
         * The setting name is fixed to "version", so only the two values vary.
         */
        fun version(expected: String, actual: String) = PalValidationError(
            PalValidationErrorType.VERSION,
            "version",
            expected,
            actual
        )

        fun parseArray(jsonReader: JsonReader): List<PalValidationError> {
            val errorList = mutableListOf<PalValidationError>()
            jsonReader.beginArray()
            while (jsonReader.hasNext()){
                errorList.add(parse(jsonReader))
            }
            jsonReader.endArray()
            return errorList
        }

        private fun parse(jsonReader: JsonReader): PalValidationError {
            // A missing or null key leaves its field as an empty string, and any other key is
            // skipped.
            var setting: String = ""
            var expected: String = ""
            var actual: String = ""
            jsonReader.beginObject()
            while (jsonReader.hasNext()) {
                when (jsonReader.nextName()) {
                    "setting" -> if(jsonReader.peek() == JsonToken.NULL){ jsonReader.nextNull() } else{ setting = jsonReader.nextString() }
                    "expected" -> if(jsonReader.peek() == JsonToken.NULL){ jsonReader.nextNull() } else{  expected = jsonReader.nextString() }
                    "actual" -> if(jsonReader.peek() == JsonToken.NULL){ jsonReader.nextNull() } else{ actual = jsonReader.nextString() }
                    else -> jsonReader.skipValue()
                }
            }
            jsonReader.endObject()
            return PalValidationError(PalValidationErrorType.SETTING,
                setting,
                expected,
                actual)
        }

        fun toJsonArray(iterable: Iterable<PalValidationError>): String {
            val sw = StringWriter()
            var jw = JsonWriter(sw)
            jw.beginArray()
            iterable.forEach {
                toJsonObj(jw, it)
            }
            jw.endArray()
            return sw.toString()
        }

        private fun toJsonObj(writer: JsonWriter, error: PalValidationError) {
            writer.beginObject()
            writer.name("setting").value(error.setting)
            writer.name("expected").value(error.expected)
            writer.name("actual").value(error.actual)
            writer.endObject()
        }
    }

    override fun toString(): String {
        // Leaves out the error type, as the JSON form does.
        return "PalValidationError(setting='$setting', expected='$expected', actual='$actual')"
    }

    fun addJsonObject(jsonWriter: JsonWriter) {
        toJsonObj(jsonWriter, this)
    }

    private enum class PalValidationErrorType {
        CHECKSUM,
        SETTING,
        VERSION,
    }
}

/**
 * Writes the errors as a JSON array into an open writer.
 */
fun Iterable<PalValidationError>.addJsonObject(jsonWriter: JsonWriter) {
    // Each element is written as an object through toJsonObj, so PalEventData can place the array
    // right after its validations name.
    jsonWriter.beginArray()
    forEach { it.addJsonObject(jsonWriter) }
    jsonWriter.endArray()
}
