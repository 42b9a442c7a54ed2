/*
 * Reads a JSON object and extracts its integer count member. A null input, a missing member or a
 * JSON null value all give zero, and any other members are skipped.
 */
package com.valrefen.network.ama.models

import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException
import java.nio.charset.StandardCharsets

internal data class Count(val count: Int) {
    companion object {
        @Throws(IOException::class)
        fun parse(json: String?): Count {
            if (json == null) {
                return Count(0)
            }
            var count = 0
            // The input must hold a single object; text that is not an object throws rather than
            // returning zero.
            JsonReader(json.byteInputStream().reader(StandardCharsets.UTF_8)).use { reader ->
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull()
                        continue
                    }
                    when (name) {
                        "count" -> count = reader.nextInt()
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }

            return Count(count)
        }
    }
}
