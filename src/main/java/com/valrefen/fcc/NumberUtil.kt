/*
 * Builds a property delegate that throws IllegalArgumentException on any assignment outside a
 * closed range and keeps the old value.
 */
package com.valrefen.fcc

import kotlin.properties.ObservableProperty
import kotlin.properties.ReadWriteProperty
import kotlin.ranges.ClosedRange
import kotlin.reflect.KProperty

fun <T : Comparable<in T>> restrictRange(initialValue: T, range: ClosedRange<T>): ReadWriteProperty<Any?, T> =
        object : ObservableProperty<T>(initialValue) {
            override fun beforeChange(property: KProperty<*>, oldValue: T, newValue: T): Boolean {
                // For range 1..10, assigning 11 throws "Value must be 1-10"; the initial value is
                // never checked.
                return if (newValue !in range) {
                    throw IllegalArgumentException(
                            "Value must be ${range.start}-${range.endInclusive}"
                    )
                } else {
                    true
                }
            }
        }
