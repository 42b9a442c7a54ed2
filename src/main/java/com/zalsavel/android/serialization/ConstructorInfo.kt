/*
 * Bundles a reflected constructor with its parameter classes, generic parameter types and an
 * iterable of annotations.
 */
package com.zalsavel.android.serialization

import java.lang.reflect.Constructor
import java.lang.reflect.Type

class ConstructorInfo(
    val constructor: Constructor<*>,
    val parameterTypes: Array<Class<*>>,
    val genericParameterTypes: Array<Type>,
    val parameterAnnotations: Iterable<Annotation>
)
