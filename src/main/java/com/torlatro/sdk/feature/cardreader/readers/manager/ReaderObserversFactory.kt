/*
 * Makes one observer per paired reader. It adds the translations and events loop it holds to the
 * tag, info, factory and state managers that the readers manager passes for each reader.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import android.content.Context
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage

/** Makes the observer that follows each paired reader for the readers manager. */
internal class ReaderObserversFactory(
    @Suppress("UNUSED_PARAMETER") analytics: Analytics,
    @Suppress("UNUSED_PARAMETER") context: Context,
    @Suppress("UNUSED_PARAMETER") storage: Storage,
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
    @Suppress("UNUSED_PARAMETER") transactionsManager: TransactionsManager,
) {
    /**
     * The observer comes back unstarted: the readers manager starts it once it is part of a new
     * state and stops it when it leaves. It keeps the default delay of 2000 ms between searches
     * for the reader's transport.
     */
    fun create(
        tag: String,
        info: CardReaderInfo,
        readersFactory: ReadersFactory,
        stateManagers: List<ReaderStateManager>,
        onState: (CardReaderState) -> Unit,
    ) = CardReaderStateObserver(tag, info, readersFactory, translations, stateManagers, eventsLoop, onState)
}
