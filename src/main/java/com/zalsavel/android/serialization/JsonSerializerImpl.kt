package com.zalsavel.android.serialization

import com.zalsavel.android.serialization.annotations.JsonSerialize
import java.math.BigDecimal
import kotlin.reflect.KClass

class JsonSerializerImpl: JsonSerializer {
    override fun serializeToString(obj: Any?): String = serializeToJson(obj).toString()

    override fun serializeToJson(obj: Any?): JsonElement {
        // null always serializes to JsonNull before any type check runs.
        val clazz = obj?.let { it::class.java } ?: return JsonNull()
        return when {
            // The branch order decides the output. Class and KClass give their Java name, Iterable
            // wins over Map, and only unmatched types fall through to the annotated fields.
            obj is Class<*> -> JsonPrimitive(obj.name)
            obj is KClass<*> -> JsonPrimitive(obj.java.name)
            isBigDecimal(clazz) -> JsonPrimitive(obj as BigDecimal)
            clazz.isEnum -> JsonPrimitive((obj as Enum<*>).name)
            isBoolean(clazz) -> JsonPrimitive(obj as Boolean)
            isInt(clazz) -> JsonPrimitive(obj as Int)
            isLong(clazz) -> JsonPrimitive(obj as Long)
            isShort(clazz) -> JsonPrimitive(obj as Short)
            isFloat(clazz) -> JsonPrimitive(obj as Float)
            isDouble(clazz) -> JsonPrimitive(obj as Double)
            isString(clazz) -> JsonPrimitive(obj as String)
            isIterable(clazz) -> JsonArray().apply {
                (obj as Iterable<*>).forEach { push(serializeToJson(it)) }
            }
            clazz.isArray -> JsonArray().apply {
                (obj as Array<*>).forEach { push(serializeToJson(it)) }
            }
            isMap(clazz) -> JsonObject().apply {
                (obj as Map<*, *>).forEach { entry -> put(entry.key.toString(), serializeToJson(entry.value)) }
            }
            else -> JsonObject().apply {
                val fieldsWithAnnotation = getAllFields(clazz).filter { it.isAnnotationPresent(JsonSerialize::class.java) }
                    .associateWith { it.getAnnotation(JsonSerialize::class.java) }

                // Annotations on Kotlin properties end up on synthetic "<name>$annotations" methods
                val methodsWithAnnotation = getAllMethods(clazz).filter { it.isAnnotationPresent(JsonSerialize::class.java) }
                    .associate {
                        // Removing the "$annotations" suffix gives the property name used to look
                        // up its field. The lookup may give null, and such entries are skipped
                        // below.
                        clazz.findField(it.name.split("\$annotations")[0]) to it.getAnnotation(JsonSerialize::class.java)
                    }

                // When both a field and its synthetic method carry the annotation, the method's
                // annotation replaces the field's for that key.
                val allFieldsWithAnnotation = fieldsWithAnnotation + methodsWithAnnotation
                for((field, annotation) in allFieldsWithAnnotation.entries) {
                    if (field != null) {
                        // The field is opened for reading and then set back to its previous
                        // accessibility.
                        val oldIsAccessible = field.isAccessible
                        field.isAccessible = true
                        // The JSON key comes from the annotation value, not the field name.
                        put(annotation.value, serializeToJson(field.get(obj)))
                        field.isAccessible = oldIsAccessible
                    }
                }
            }
        }
    }
}
