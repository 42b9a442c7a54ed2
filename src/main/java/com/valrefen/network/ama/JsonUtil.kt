/*
 * Builds JSON text in memory: withJsonWriter gives a writer to a block and returns the buffered
 * string, while array and obj wrap a block in matching begin and end calls.
 */
package com.valrefen.network.ama

import android.util.JsonWriter
import java.io.IOException
import java.io.StringWriter

fun withJsonWriter(action: (writer: JsonWriter) -> Unit): String {
    val writer = StringWriter()
    action(JsonWriter(writer))
    return writer.toString()
}

@Throws(IOException::class)
fun JsonWriter.array(action: JsonWriter.() -> Unit) {
    beginArray()
    action()
    endArray()
}

@Throws(IOException::class)
fun JsonWriter.obj(action: JsonWriter.() -> Unit) {
    beginObject()
    action()
    endObject()
}
