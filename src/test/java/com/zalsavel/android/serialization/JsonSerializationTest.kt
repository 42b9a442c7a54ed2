package com.zalsavel.android.serialization

import com.zalsavel.android.serialization.annotations.JsonSerialize
import org.junit.Assert.assertEquals
import org.junit.Test

class JsonSerializationTest {

    class Item(
        @param:JsonSerialize("item_name") @field:JsonSerialize("item_name") val name: String,
        @param:JsonSerialize("qty") @field:JsonSerialize("qty") val quantity: Int,
        @param:JsonSerialize("tags") @field:JsonSerialize("tags") val tags: List<String>?
    )

    @Test
    fun annotatedObjectsRoundTrip() {
        val json = JsonSerializer.serializeToString(listOf(Item("Tea \"green\"", 2, listOf("hot")), Item("Cake", 1, null)))
        assertEquals("""[{"item_name":"Tea \"green\"","qty":2,"tags":["hot"]},{"item_name":"Cake","qty":1,"tags":null}]""", json)

        val items = JsonDeserializer.create().deserialize(json, object : JsonDeserializer.TypeWrapper<List<Item>>() {})
        assertEquals(listOf("Tea \"green\"", "Cake"), items.map { it.name })
        assertEquals(2, items[0].quantity)
        assertEquals(listOf("hot"), items[0].tags)
    }

    @Test(expected = JsonParseException::class)
    fun malformedJsonIsRejected() {
        JsonDeserializer.create().deserialize("""{"a": [1, 2}""", JsonElement::class)
    }
}
