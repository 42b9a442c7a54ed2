/*
 * An ordered, mutable JSON array of elements with chainable push and remove. Index access throws
 * IndexOutOfBoundsException outside 0 until length.
 */
package com.zalsavel.android.serialization

class JsonArray() : JsonElement() {
    private val _values = mutableListOf<JsonElement>()
    /**
     * Exposes the backing list itself as read-only, so it shows later pushes and removals.
     */
    val values: List<JsonElement> = _values

    val length: Int
        get() = _values.size

    operator fun set(i: Int, value: JsonElement) {
        _values[i] = value
    }

    operator fun get(i: Int) = _values[i]

    fun push(value: JsonElement): JsonArray {
        _values.add(value)
        return this
    }

    fun remove(value: JsonElement): JsonArray {
        // Removes only the first equal element and does nothing if none matches.
        _values.remove(value)
        return this
    }

    fun removeAt(index: Int): JsonArray {
        _values.removeAt(index)
        return this
    }

    override fun toString(): String {
        // Prints each element's toString with no spaces, so two elements a and b give [a,b].
        return _values.joinToString(",", "[", "]")
    }
}
