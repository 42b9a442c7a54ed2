/*
 * Builds a JsonElement tree from any value by checking its runtime class in a fixed order and
 * recursing into elements, entries and annotated fields. Scalars become JsonPrimitive, iterables
 * and arrays become JsonArray, maps and other objects become JsonObject, and null becomes
 * JsonNull.
 */
package com.zalsavel.android.serialization

import com.zalsavel.android.serialization.annotations.JsonSerialize
import java.math.BigDecimal
import kotlin.reflect.KClass

class JsonSerializerImpl: JsonSerializer {
    override fun serializeToString(obj: Any?): String = serializeToJson(obj).toString()

    override fun serializeToJson(obj: Any?): JsonElement {
        val clazz = obj?.let { it::class.java } ?: return JsonNull()
        return when {
            obj is Class<*> -> JsonPrimitive(obj.name)
            obj is KClass<*> -> JsonPrimitive(obj.java.name)
            clazz.isBigDecimal -> JsonPrimitive(obj as BigDecimal)
            clazz.isEnum -> JsonPrimitive((obj as Enum<*>).name)
            clazz.isBoolean -> JsonPrimitive(obj as Boolean)
            clazz.isInt -> JsonPrimitive(obj as Int)
            clazz.isLong -> JsonPrimitive(obj as Long)
            clazz.isShort -> JsonPrimitive(obj as Short)
            // Byte and Char have no matching constructor, so a Byte is widened to Int and a Char
            // becomes a one-character string.
            obj is Byte -> JsonPrimitive(obj.toInt())
            obj is Char -> JsonPrimitive(obj.toString())
            clazz.isFloat -> JsonPrimitive(obj as Float)
            clazz.isDouble -> JsonPrimitive(obj as Double)
            clazz.isString -> JsonPrimitive(obj as String)
            clazz.isIterable -> JsonArray().apply {
                (obj as Iterable<*>).forEach { push(serializeToJson(it)) }
            }
            clazz.isArray -> JsonArray().apply {
                // Reading through java.lang.reflect.Array handles primitive arrays such as
                // IntArray as well as object arrays.
                for (i in 0 until java.lang.reflect.Array.getLength(obj)) push(serializeToJson(java.lang.reflect.Array.get(obj, i)))
            }
            // Keys are written with toString, so a key of 1 becomes "1".
            clazz.isMap -> JsonObject().apply {
                (obj as Map<*, *>).forEach { entry -> put(entry.key.toString(), serializeToJson(entry.value)) }
            }
            else -> JsonObject().apply {
                val fieldsWithAnnotation = clazz.allFields.filter { it.isAnnotationPresent(JsonSerialize::class.java) }
                    .associateWith { it.getAnnotation(JsonSerialize::class.java) }

                // Annotations on Kotlin properties end up on synthetic "<name>$annotations" methods
                val methodsWithAnnotation = clazz.allMethods.filter { it.isAnnotationPresent(JsonSerialize::class.java) }
                    .associate {
                        // Maps the synthetic method back to its field by the text before
                        // "$annotations"; a null field is skipped below.
                        clazz.findField(it.name.split("\$annotations")[0]) to it.getAnnotation(JsonSerialize::class.java)
                    }

                // Map plus keeps the right side, so if one field is found both ways the method's
                // annotation gives the key.
                val allFieldsWithAnnotation = fieldsWithAnnotation + methodsWithAnnotation
                for((field, annotation) in allFieldsWithAnnotation.entries) {
                    if (field != null) {
                        // Access is opened only for the read and then set back, so private fields
                        // can be read; annotation.value names the JSON key.
                        val oldIsAccessible = field.isAccessible
                        field.isAccessible = true
                        put(annotation.value, serializeToJson(field.get(obj)))
                        field.isAccessible = oldIsAccessible
                    }
                }
            }
        }
    }
}
