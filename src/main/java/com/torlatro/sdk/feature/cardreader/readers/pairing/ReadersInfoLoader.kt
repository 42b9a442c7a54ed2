/*
 * Merges two sources into one Info while started: the readers manager supplies the paired readers
 * and the availability checker supplies whether Bluetooth can be used. Each observer rebuilds Info
 * from its own part plus the other part of the current value, so neither source overwrites the
 * other. Both observers are attached on start and removed on stop, with deliveries on the events
 * loop.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

/**
 * The paired readers as the readers manager lists them, and whether Bluetooth lets them be
 * reached, while started.
 */
internal interface ReadersInfoLoader {
    val state: State<Info>

    fun start()

    fun stop()

    class Info(val readers: List<CardReaderState>, val bluetoothAvailable: Boolean)

    companion object {
        fun create(
            eventsLoop: EventsLoop,
            readersManager: ReadersManager,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker,
        ): ReadersInfoLoader = ReadersInfoLoaderImpl(eventsLoop, readersManager, readerConnectionAvailabilityChecker)
    }
}

private class ReadersInfoLoaderImpl(
    private val eventsLoop: EventsLoop,
    private val readersManager: ReadersManager,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker,
) : ReadersInfoLoader {
    /**
     * Until the checker reports, Bluetooth counts as available and the list is empty.
     */
    private val mutableState = MutableState.create(ReadersInfoLoader.Info(emptyList(), true))
    override val state: State<ReadersInfoLoader.Info> = mutableState

    private val readersObserver = StateObserver<ReadersManager.State> { readers ->
        val list = (readers as? ReadersManager.State.HasReaders)?.readers.orEmpty()
        mutableState.update { ReadersInfoLoader.Info(list, it.bluetoothAvailable) }
    }

    private val availabilityObserver = StateObserver<ReaderConnectionAvailabilityChecker.State> { availability ->
        mutableState.update { ReadersInfoLoader.Info(it.readers, availability == ReaderConnectionAvailabilityChecker.State.Available) }
    }

    override fun start() {
        readersManager.state.addObserver(readersObserver, eventsLoop)
        readerConnectionAvailabilityChecker.state.addObserver(availabilityObserver, eventsLoop)
    }

    /**
     * The last Info stays in state after stop; a later start attaches both observers again.
     */
    override fun stop() {
        readersManager.state.removeObserver(readersObserver)
        readerConnectionAvailabilityChecker.state.removeObserver(availabilityObserver)
    }
}
