package com.zalsavel.android.serialization

/**
 * A node of a JSON tree: [JsonObject], [JsonArray], [JsonPrimitive] or [JsonNull]. toString gives
 * the node's JSON text.
 */
abstract class JsonElement

class JsonNull : JsonElement() {
    override fun toString(): String = "null"
    override fun equals(other: Any?): Boolean = other is JsonNull
    override fun hashCode(): Int = 0
}

/**
 * Keeps its entries in insertion order; putting an existing key replaces its value in place.
 */
class JsonObject : JsonElement() {
    private val _entries = linkedMapOf<String, JsonElement>()
    val entries: Map<String, JsonElement> = _entries

    fun put(key: String, value: JsonElement): JsonObject {
        _entries[key] = value
        return this
    }

    operator fun get(key: String): JsonElement? = _entries[key]

    override fun toString(): String =
        _entries.entries.joinToString(",", "{", "}") { "${JsonPrimitive(it.key)}:${it.value}" }
}

class JsonParseException(message: String) : RuntimeException(message) {
    constructor(character: Char, index: Int, message: String) : this("$message at index $index ('$character')")
}
