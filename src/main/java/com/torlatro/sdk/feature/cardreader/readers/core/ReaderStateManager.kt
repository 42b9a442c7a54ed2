package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * Follows the state of each reader that the readers manager registers under its tag, and drives
 * it through [Reader.command].
 */
interface ReaderStateManager {
    fun register(tag: String, model: ReaderModel, reader: Reader)

    fun forget(tag: String)
}
