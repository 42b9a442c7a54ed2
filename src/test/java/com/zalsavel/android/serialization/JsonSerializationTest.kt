/*
 * Round-trips annotated Kotlin classes through JsonSerializer and JsonDeserializer and tests the
 * deserializer on edge cases. The expected strings pin the exact output: names from @JsonSerialize
 * in the order the properties are declared, escaped quotes, explicit nulls, bytes as numbers and a
 * char as a one-letter string.
 */
package com.zalsavel.android.serialization

import com.zalsavel.android.serialization.annotations.JsonSerialize
import org.junit.Assert.assertEquals
import org.junit.Test

class JsonSerializationTest {

    /**
     * Kotlin puts an annotation with no use-site target on the constructor parameter only, so each
     * name is placed on both the parameter and the backing field.
     */
    class Item(
        @param:JsonSerialize("item_name") @field:JsonSerialize("item_name") val name: String,
        @param:JsonSerialize("qty") @field:JsonSerialize("qty") val quantity: Int,
        @param:JsonSerialize("tags") @field:JsonSerialize("tags") val tags: List<String>?
    )

    @Test
    fun annotatedObjectsRoundTrip() {
        val json = JsonSerializer.serializeToString(listOf(Item("Tea \"green\"", 2, listOf("hot")), Item("Cake", 1, null)))
        assertEquals("""[{"item_name":"Tea \"green\"","qty":2,"tags":["hot"]},{"item_name":"Cake","qty":1,"tags":null}]""", json)

        /**
         * The anonymous TypeWrapper subclass keeps List<Item> as its type argument, which a plain
         * class reference would lose to erasure.
         */
        val items = JsonDeserializer.create().deserialize(json, object : JsonDeserializer.TypeWrapper<List<Item>>() {})
        assertEquals(listOf("Tea \"green\"", "Cake"), items.map { it.name })
        assertEquals(2, items[0].quantity)
        assertEquals(listOf("hot"), items[0].tags)
    }

    class Reading(
        @param:JsonSerialize("raw") @field:JsonSerialize("raw") val raw: ByteArray,
        @param:JsonSerialize("counts") @field:JsonSerialize("counts") val counts: IntArray,
        @param:JsonSerialize("flag") @field:JsonSerialize("flag") val flag: Byte,
        @param:JsonSerialize("grade") @field:JsonSerialize("grade") val grade: Char
    )

    @Test
    fun primitiveArraysBytesAndCharsRoundTrip() {
        val json = JsonSerializer.serializeToString(Reading(byteArrayOf(1, -2), intArrayOf(3), 4, 'A'))
        assertEquals("""{"raw":[1,-2],"counts":[3],"flag":4,"grade":"A"}""", json)

        val reading = JsonDeserializer.create().deserialize(json, Reading::class)
        assertEquals(listOf<Byte>(1, -2), reading.raw.toList())
        assertEquals(4.toByte(), reading.flag)
        assertEquals('A', reading.grade)
        // Missing byte and char values take their primitive defaults.
        val empty = JsonDeserializer.create().deserialize("""{"raw":[],"counts":[]}""", Reading::class)
        assertEquals(0.toByte(), empty.flag)
        assertEquals('\u0000', empty.grade)
    }

    @Test
    fun formFeedEscapeIsRead() {
        // The raw string keeps the backslash, so the parser receives the two-character escape of
        // backslash and f.
        val json = JsonDeserializer.create().deserialize("""{"note":"a\fb"}""", JsonObject::class)
        assertEquals("a\u000Cb", (json["note"] as JsonPrimitive).asString)
    }

    @Test(expected = JsonParseException::class)
    fun malformedJsonIsRejected() {
        // The array is closed with } instead of ].
        JsonDeserializer.create().deserialize("""{"a": [1, 2}""", JsonElement::class)
    }
}
