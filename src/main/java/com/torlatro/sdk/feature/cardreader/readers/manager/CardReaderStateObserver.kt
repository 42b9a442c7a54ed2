package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Follows one paired reader: while it is out of reach it looks for its transport every
 * [retryDelay] ms; once found, the reader is made and handed to the state managers, and it counts
 * as connected from its first configured state until its transport closes, when the state managers
 * forget it and the search starts again. Each change goes to [onState].
 */
internal class CardReaderStateObserver(
    private val tag: String,
    private val info: CardReaderInfo,
    private val readersFactory: ReadersFactory,
    private val translations: Translations,
    private val stateManagers: List<ReaderStateManager>,
    private val eventsLoop: EventsLoop,
    private val onState: (CardReaderState) -> Unit,
    private val retryDelay: Long = 2_000,
) {
    private val logger = Log.get("CardReaderStateObserver")
    private val scope = CoroutineScope(eventsLoop.asDispatcher() + Job())

    fun start() {
        scope.launch {
            readersFactory.connect(tag)
            while (isActive) {
                val transport = readersFactory.transport(info)
                val reader = transport?.let { readersFactory.create(info, it, translations) }
                if (transport == null || reader == null) {
                    delay(retryDelay)
                    continue
                }
                follow(transport, reader)
            }
        }
    }

    fun stop() {
        scope.cancel()
        CoroutineScope(Dispatchers.IO).launch { readersFactory.disconnect(tag) }
    }

    private suspend fun follow(transport: ReaderTransport, reader: Reader) {
        logger.d("Reader $tag reached")
        val observer = StateObserver<ReaderState> { state ->
            if (state is ReaderState.Configured) onState(CardReaderState.Connected(tag, info, reader))
        }
        reader.state.addObserver(observer, eventsLoop)
        stateManagers.forEach { it.register(tag, info.model, reader) }
        try {
            transport.connectedState.first { !it }
        } finally {
            reader.state.removeObserver(observer)
            stateManagers.forEach { it.forget(tag) }
            onState(CardReaderState.Disconnected(tag, info))
        }
    }
}
