package com.torlatro.sdk.feature.tipping.core

/**
 * A dotted version such as "2.14.1", compared part by part; missing parts count as 0.
 */
class Version(private val parts: List<Int>) : Comparable<Version> {
    override fun compareTo(other: Version): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val diff = parts.getOrElse(i) { 0 } - other.parts.getOrElse(i) { 0 }
            if (diff != 0) return diff
        }
        return 0
    }

    override fun equals(other: Any?) = other is Version && compareTo(other) == 0

    override fun hashCode() = parts.dropLastWhile { it == 0 }.hashCode()

    override fun toString() = parts.joinToString(".")
}

/** Digits in each dot-separated part are read; a part without digits counts as 0. */
fun String.toVersion(): Version =
    Version(split('.').map { part -> part.filter(Char::isDigit).toIntOrNull() ?: 0 })
