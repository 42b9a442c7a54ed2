package com.torlatro.sdk.core.log

import com.torlatro.sdk.commons.util.Log

/**
 * Something that writes debug lines to the SDK's log under its own tag (its class name unless it
 * names another).
 */
interface Loggable {
    val logTag: String
        get() = this::class.java.simpleName
}

/** A debug line under [source]'s tag. */
fun debug(source: Loggable, message: String) {
    Log.get(source.logTag).d(message)
}

/** A debug line under this one's tag. */
@JvmName("debugThis")
fun Loggable.debug(message: String) = debug(this, message)
