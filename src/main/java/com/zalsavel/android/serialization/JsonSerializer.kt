/*
 * Declares turning any value into a JsonElement or JSON text; the companion makes a new
 * JsonSerializerImpl per call.
 */
package com.zalsavel.android.serialization

interface JsonSerializer {
    fun serializeToString(obj: Any?): String
    fun serializeToJson(obj: Any?): JsonElement

    companion object {
        fun serializeToString(obj: Any): String = JsonSerializer.create().serializeToString(obj)
        fun create(): JsonSerializer = JsonSerializerImpl()
    }
}
