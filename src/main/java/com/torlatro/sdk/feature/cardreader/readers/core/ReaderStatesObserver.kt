package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop

/**
 * A state manager that reacts to each state of every registered reader, on [eventsLoop]. A tag can
 * be registered once until it is forgotten.
 */
internal abstract class ReaderStatesObserver(private val eventsLoop: EventsLoop) : ReaderStateManager {

    /** Keyed by reader tag; guarded by this instance. */
    private val observers = mutableMapOf<String, Pair<Reader, StateObserver<ReaderState>>>()

    /** Each state of a reader, with the tag and model it was registered under. */
    protected open fun onState(tag: String, model: ReaderModel, reader: Reader, state: ReaderState) = onState(reader, state)

    protected open fun onState(reader: Reader, state: ReaderState) = Unit

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer = StateObserver<ReaderState> { state -> onState(tag, model, reader, state) }
        synchronized(this) {
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            observers[tag] = reader to observer
        }
        reader.state.addObserver(observer, eventsLoop)
    }

    override fun forget(tag: String) {
        synchronized(this) { observers.remove(tag) }?.let { (reader, observer) -> reader.state.removeObserver(observer) }
    }
}
