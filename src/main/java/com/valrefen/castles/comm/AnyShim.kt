/*
 * Mutable box: calling it with no argument reads, with one argument writes.
 */
package com.valrefen.castles.comm

open class AnyShim<T>(protected var value: T? = null) {
    open operator fun invoke(): T? {
        return value
    }

    operator fun invoke(newValue: T?) {
        this.value = newValue
    }
}
