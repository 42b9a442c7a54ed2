package com.valrefen.fcc.config

/**
 * A stored configuration: read (cached after the first successful read), saved atomically, and
 * re-read after clearCachedValues.
 */
interface FccConfig<T> {
    fun get(): T?

    fun exists(): Boolean

    fun save(config: T)

    fun clearCachedValues()
}
