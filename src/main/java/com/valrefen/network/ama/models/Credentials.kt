/*
 * Holds a registration id and a password key and converts them to and from a two-member JSON
 * object. On the wire the registration id is named machineKey, so the property name and the JSON
 * name differ, and toJsonString and parse must agree on both names. parse returns null rather than
 * throwing when the input is null or empty, or when either member is absent or null.
 */
package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.IOException
import java.io.StringWriter
import java.nio.charset.StandardCharsets

data class Credentials(val registrationId: String, val passwordKey: String) {

    fun toJsonString(): String {
        val stringWriter = StringWriter()
        JsonWriter(stringWriter).use { writer ->
            writer.beginObject()
            writer.name("machineKey").value(registrationId)
            writer.name("passwordKey").value(passwordKey)
            writer.endObject()
        }
        return stringWriter.toString()
    }

    companion object {
        @Throws(IOException::class)
        fun parse(json: String?): Credentials? {
            if (json.isNullOrEmpty()) {
                return null
            }
            var registrationId: String? = null
            var passwordKey: String? = null

            JsonReader(json.byteInputStream().reader(StandardCharsets.UTF_8)).use { reader ->
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull()
                        continue
                    }

                    when (name) {
                        "machineKey" -> registrationId = reader.nextString()
                        "passwordKey" -> passwordKey = reader.nextString()
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }

            // Both members are required. For example, {"machineKey":"a"} on its own yields null,
            // and unknown members are ignored.
            if (registrationId == null || passwordKey == null) return null
            return Credentials(registrationId!!, passwordKey!!)
        }
    }
}
