/*
 * Holds a class, its generic type arguments and child values together.
 */
package com.zalsavel.android.serialization

import java.lang.reflect.Type

internal data class PendingDeserialization(
    val clazz: Class<*>,
    val genericTypeArgs: Array<Type>,
    val children: List<Any>
)
