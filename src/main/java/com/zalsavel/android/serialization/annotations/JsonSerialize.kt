package com.zalsavel.android.serialization.annotations

/**
 * Names the JSON key of a field, property or constructor parameter. Only annotated members are
 * serialized, and only annotated constructors are used to deserialize.
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonSerialize(val value: String)
