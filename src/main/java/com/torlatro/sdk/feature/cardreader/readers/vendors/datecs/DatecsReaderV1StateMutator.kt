/*
 * Adapts a DatecsReaderV1 into a plain (ReaderState, ReaderState) callback that forwards each
 * state change.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState

class DatecsReaderV1StateMutator(private val reader: DatecsReaderV1) : (ReaderState, ReaderState) -> Unit {

    /**
     * Both states go to mutate unchanged, in old-then-new order.
     */
    override fun invoke(oldState: ReaderState, newState: ReaderState) =
        reader.mutate(oldState, newState)
}
