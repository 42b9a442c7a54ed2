/*
 * Holds the readers a payment can use right now, as an observable map. The readers manager pushes
 * in its whole list of reader states, and only the connected ones are kept.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.feature.cardreader.payment.AvailableReadersProvider
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.pairing.V3ReaderBetaFlagManager

/** The readers that can take a payment: the connected ones of the readers manager's list. */
internal class AvailableReadersHolder(
    @Suppress("UNUSED_PARAMETER") v3ReaderBetaFlagManager: V3ReaderBetaFlagManager,
) : AvailableReadersProvider {

    /**
     * Keyed by reader tag, each value pairs the reader's info with the reader itself; it is empty
     * until the first update.
     */
    override val readers = MutableState.create<Map<String, Pair<CardReaderInfo, Reader>>>(emptyMap())

    fun update(states: List<CardReaderState>) {
        readers.update {
            // Every other state is dropped, so [Connected A, Disconnected B] becomes {A: (info of
            // A, reader A)}; the whole map is replaced, not merged.
            states.filterIsInstance<CardReaderState.Connected>().associate { it.tag to (it.info to it.reader) }
        }
    }

    companion object {
        fun create(v3ReaderBetaFlagManager: V3ReaderBetaFlagManager) = AvailableReadersHolder(v3ReaderBetaFlagManager)
    }
}
