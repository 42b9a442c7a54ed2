/*
 * Receives the root of a parsed JSON tree through onParsed and leaves the result in
 * deserializedObject, which reads null until onParsed has run. The generic context converts by
 * reflection. convert(element, Type) reduces a wildcard, class or parameterized type to a raw
 * class plus type arguments. convert(element, Class, args) then dispatches on that class, and
 * convertObject builds objects, calling back into convert for every nested value.
 */
package com.zalsavel.android.serialization

import com.zalsavel.android.serialization.annotations.JsonSerialize
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.math.BigDecimal

/**
 * Receives the tree that [JsonParser] read and turns it into [deserializedObject].
 */
interface JsonDeserializationContext {
    val deserializedObject: Any?
    fun onParsed(element: JsonElement)
}

/** Keeps the parsed tree itself. */
class JsonElementDeserializerContext : JsonDeserializationContext {
    override var deserializedObject: Any? = null
        private set

    override fun onParsed(element: JsonElement) {
        deserializedObject = element
    }
}

/**
 * Builds an instance of [rawType] (with [genericTypeArguments] for collections and maps) from the
 * tree. Objects are built through a constructor whose parameters all carry [JsonSerialize] (the
 * one with most parameters wins), else through the no-argument constructor and the annotated fields.
 */
class GenericJsonDeserializerContext(
    private val rawType: Class<*>,
    private val genericTypeArguments: Array<Type> = emptyArray()
) : JsonDeserializationContext {
    override var deserializedObject: Any? = null
        private set

    override fun onParsed(element: JsonElement) {
        deserializedObject = convert(element, rawType, genericTypeArguments)
    }

    private fun convert(element: JsonElement, type: Type): Any? =
        // A Kotlin List<Item> reaches Java as List<? extends Item>: the bound is the item type.
        if (type is WildcardType) convert(element, type.upperBounds[0])
        else convert(element, type.rawClass, type.genericTypeArguments)

    /**
     * Order matters here. JsonNull is checked first, so null maps to null for every target. The
     * JsonElement check comes before the scalars, so such a target keeps the raw node. A node of
     * the wrong kind fails its cast with ClassCastException.
     */
    private fun convert(element: JsonElement, clazz: Class<*>, typeArgs: Array<Type>): Any? = when {
        element is JsonNull -> null
        clazz.isJsonElement -> element
        clazz.isString -> (element as JsonPrimitive).asString
        clazz.isBoolean -> (element as JsonPrimitive).asBoolean
        clazz.isInt -> (element as JsonPrimitive).asInt
        clazz.isLong -> (element as JsonPrimitive).asLong
        clazz.isShort -> (element as JsonPrimitive).asShort
        // asInt is truncated to its low 8 bits: 300 gives 44.
        clazz == Byte::class.javaPrimitiveType || clazz == Byte::class.javaObjectType -> (element as JsonPrimitive).asInt.toByte()
        // Takes the first character, so "abc" gives 'a'; an empty string throws
        // NoSuchElementException.
        clazz == Char::class.javaPrimitiveType || clazz == Char::class.javaObjectType -> (element as JsonPrimitive).asString.first()
        clazz.isFloat -> (element as JsonPrimitive).asFloat
        clazz.isDouble -> (element as JsonPrimitive).asDouble
        clazz.isBigDecimal -> (element as JsonPrimitive).asBigDecimal
        // Matched by constant name, case-sensitive; an unknown name throws NoSuchElementException.
        clazz.isEnum -> clazz.enumConstants.first { (it as Enum<*>).name == (element as JsonPrimitive).asString }
        clazz.isArray -> (element as JsonArray).values.let { values ->
            java.lang.reflect.Array.newInstance(clazz.componentType, values.size).also { array ->
                values.forEachIndexed { i, value -> java.lang.reflect.Array.set(array, i, convert(value, clazz.componentType)) }
            }
        }
        // Checked before isIterable because a Set is Iterable too; the LinkedHashSet keeps array
        // order and drops duplicates after conversion.
        clazz.isSet -> (element as JsonArray).values.mapTo(LinkedHashSet()) { convert(it, typeArgs.itemType(0)) }
        clazz.isIterable -> (element as JsonArray).values.mapTo(ArrayList()) { convert(it, typeArgs.itemType(0)) }
        // Keys stay strings. Only the second type argument, the value type, is used, so
        // Map<String, Item> converts each value to Item.
        clazz.isMap -> (element as JsonObject).entries.entries.associateTo(LinkedHashMap()) {
            it.key to convert(it.value, typeArgs.itemType(1))
        }
        else -> convertObject(element as JsonObject, clazz)
    }

    private fun convertObject(json: JsonObject, clazz: Class<*>): Any {
        // Only constructors with at least one parameter, all of them annotated, qualify, and the
        // one with most parameters wins. With constructors (a, b) fully annotated and (a, b, c)
        // with c unannotated, (a, b) is chosen.
        val constructor = clazz.declaredConstructors
            .filter { c -> c.parameterCount > 0 && c.parameterAnnotations.all { a -> a.any { it is JsonSerialize } } }
            .maxByOrNull { it.parameterCount }
            ?.let { c ->
                ConstructorInfo(c, c.parameterTypes, c.genericParameterTypes,
                    c.parameterAnnotations.map { a -> a.filterIsInstance<JsonSerialize>().first() })
            }
        if (constructor != null) {
            // Each argument is looked up by its annotation's key. A missing key or a JSON null
            // becomes the primitive default for primitive parameters (0, false, ...) and null
            // otherwise.
            val args = constructor.parameterAnnotations.mapIndexed { i, annotation ->
                val value = json[(annotation as JsonSerialize).value]?.let { convert(it, constructor.genericParameterTypes[i]) }
                value ?: constructor.parameterTypes[i].primitiveDefault
            }
            constructor.constructor.isAccessible = true
            return constructor.constructor.newInstance(*args.toTypedArray())
        }
        // Fallback path: needs a declared no-argument constructor, else NoSuchMethodException.
        // Annotated fields whose keys are absent from the JSON keep the values the constructor
        // gave them.
        val instance = clazz.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
        clazz.allFields.filter { !Modifier.isStatic(it.modifiers) }.forEach { field ->
            val key = field.getAnnotation(JsonSerialize::class.java)?.value ?: return@forEach
            json[key]?.let { value ->
                field.isAccessible = true
                field.set(instance, convert(value, field.genericType))
            }
        }
        return instance
    }

    /**
     * A raw collection type has no arguments, so its items are converted as Any.
     */
    private fun Array<Type>.itemType(index: Int): Type = getOrNull(index) ?: Any::class.java

    private val Type.rawClass: Class<*>
        get() = when (this) {
            is Class<*> -> this
            is ParameterizedType -> rawType as Class<*>
            else -> Any::class.java
        }

    private val Class<*>.primitiveDefault: Any?
        get() = when {
            !isPrimitive -> null
            isBoolean -> false
            isLong -> 0L
            isShort -> 0.toShort()
            this == Byte::class.javaPrimitiveType -> 0.toByte()
            this == Char::class.javaPrimitiveType -> '\u0000'
            isFloat -> 0f
            isDouble -> 0.0
            else -> 0
        }
}
