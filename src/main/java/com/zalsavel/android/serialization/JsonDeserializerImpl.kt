/*
 * Turns JSON text into objects by having one shared JsonParser fill a deserializer context, then
 * returning that context's deserializedObject. The target is given either as a TypeWrapper
 * carrying type arguments or as a plain KClass.
 */
package com.zalsavel.android.serialization

import kotlin.reflect.KClass

class JsonDeserializerImpl : JsonDeserializer {
    private val parser = JsonParser()

    /**
     * The context gets its own copy of the wrapper's type arguments. The final cast to T is
     * unchecked, so a type mismatch only shows up where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> deserialize(json: String, typeWrapper: JsonDeserializer.TypeWrapper<T>): T =

        typeWrapper.let { type ->
            GenericJsonDeserializerContext(
                rawType = type.rawType,
                genericTypeArguments = type.genericTypeArguments.copyOf()
            ).also { context ->
                parser.parse(
                    json = json,
                    serializationContext = context
                )
            }.deserializedObject as T
        }

    /**
     * Class.cast checks the result at runtime and throws ClassCastException if it is not an
     * instance of the requested class.
     */
    override fun <T : Any> deserialize(json: String, type: KClass<T>): T =
        type.java.cast(
            if (type.java.isJsonElement) {
                // JsonElement targets, such as JsonArray, go through
                // JsonElementDeserializerContext instead of the generic context.
                JsonElementDeserializerContext().also { context ->
                    parser.parse(
                        json = json,
                        serializationContext = context
                    )
                }.deserializedObject
            } else {
                // Only the raw class is passed, so a generic target's type arguments are not
                // available here. The TypeWrapper overload supplies them.
                GenericJsonDeserializerContext(
                    rawType = type.java
                ).also { context ->
                    parser.parse(
                        json = json,
                        serializationContext = context
                    )
                }.deserializedObject
            }
        )
}
