/*
 * Declares JSON deserialization into a KClass or, for generic targets, into a TypeWrapper;
 * create() returns a new JsonDeserializerImpl on each call.
 */
package com.zalsavel.android.serialization

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.KClass

interface JsonDeserializer {
    fun <T : Any> deserialize(json: String, typeWrapper: TypeWrapper<T>): T
    fun <T : Any> deserialize(json: String, type: KClass<T>): T

    /**
     * Captures a generic target type, e.g. object : TypeWrapper<List<Item>>() {} gives rawType List
     * and genericTypeArguments [Item].
     */
    abstract class TypeWrapper<T> {
        /**
         * T is read from the direct superclass, so TypeWrapper must be subclassed with a concrete
         * type argument; otherwise a cast here or in rawType fails.
         */
        private val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]

        val rawType: Class<*> = when (type) {
            is ParameterizedType -> type.rawType as Class<*>
            else -> type as Class<*>
        }

        val genericTypeArguments: Array<Type> = type.genericTypeArguments
    }

    companion object {
        fun create(): JsonDeserializer = JsonDeserializerImpl()
    }
}
