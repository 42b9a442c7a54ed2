package com.valrefen.castles.comm

/**
 * An [AnyShim] that always holds a value: reading it gives the value, never null.
 */
class NonNullAnyShim<T : Any>(value: T) : AnyShim<T>(value) {
    override operator fun invoke(): T {
        return value!!
    }
}
