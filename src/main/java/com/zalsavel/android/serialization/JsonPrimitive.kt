/*
 * Wraps one JSON scalar and converts it on demand to the type a caller asks for. The typed
 * constructors limit what the private value can hold, and each as* getter hands value to a private
 * extension that narrows or widens known number types with Kotlin conversions and parses the text
 * of anything else.
 */
package com.zalsavel.android.serialization

import java.math.BigDecimal

class JsonPrimitive private constructor(private val value: Any) : JsonElement() {
    constructor(value: Boolean) : this(value as Any)
    constructor(value: Int) : this(value as Any)
    constructor(value: Long) : this(value as Any)
    constructor(value: Double) : this(value as Any)
    constructor(value: Float) : this(value as Any)
    constructor(value: Short) : this(value as Any)
    constructor(value: String) : this(value as Any)
    constructor(value: BigDecimal) : this(value as Any)

    /**
     * Text-based, so only a value whose text is "true" in any letter case gives true; the Int 1
     * gives false.
     */
    val asBoolean get(): Boolean = value.toString().toBoolean()
    val asString get(): String = value.toString()
    val asBigDecimal get(): BigDecimal = value.asBigDecimal()
    val asInt get(): Int = value.asInt()
    val asLong get(): Long = value.asLong()
    val asFloat get(): Float = value.asFloat()
    val asDouble get(): Double = value.asDouble()
    val asShort get(): Short = value.asShort()

    /**
     * Strings are wrapped in double quotes with each inner double quote preceded by a backslash;
     * other values print their own text.
     */
    override fun toString(): String = when(value) {
        is String ->  "\"${value.replace("\"", "\\\"")}\""
        else -> value.toString()
    }
}

/**
 * Parsing the text means a String such as "12" converts but "abc" or a Boolean throws
 * NumberFormatException; a Double such as 2.9 truncates to 2.
 */
private fun Any.asInt(): Int = when(this) {
    is Int -> this
    is Long -> this.toInt()
    is Float -> this.toInt()
    is Double -> this.toInt()
    is Short -> this.toInt()
    is BigDecimal -> this.toInt()
    else -> this.toString().toInt()
}

private fun Any.asLong(): Long = when(this) {
    is Long -> this
    is Int -> this.toLong()
    is Float -> this.toLong()
    is Double -> this.toLong()
    is Short -> this.toLong()
    is BigDecimal -> this.toLong()
    else -> this.toString().toLong()
}

private fun Any.asFloat(): Float = when(this) {
    is Float -> this
    is Long -> this.toFloat()
    is Int -> this.toFloat()
    is Double -> this.toFloat()
    is Short -> this.toFloat()
    is BigDecimal -> this.toFloat()
    else -> this.toString().toFloat()
}

private fun Any.asDouble(): Double = when(this) {
    is Double -> this
    is Float -> this.toDouble()
    is Long -> this.toDouble()
    is Int -> this.toDouble()
    is Short -> this.toDouble()
    is BigDecimal -> this.toDouble()
    else -> this.toString().toDouble()
}


/**
 * Going through the text keeps the short decimal form, so the Double 0.1 becomes exactly 0.1
 * rather than its binary expansion.
 */
private fun Any.asBigDecimal(): BigDecimal = when(this) {
    is BigDecimal -> this
    is Double -> BigDecimal(this.toString())
    is Float -> BigDecimal(this.toString())
    is Long -> BigDecimal.valueOf(this)
    is Int -> BigDecimal.valueOf(this.toLong())
    else -> BigDecimal(this.toString())
}


/**
 * Doubles and Floats pass through Int first, so 70000.0 becomes 70000 and then wraps to 4464.
 */
private fun Any.asShort(): Short = when(this) {
    is Short -> this
    is Double -> this.toInt().toShort()
    is Float -> this.toInt().toShort()
    is Long -> this.toShort()
    is Int -> this.toShort()
    is BigDecimal -> this.toShort()
    else -> this.toString().toShort()
}
