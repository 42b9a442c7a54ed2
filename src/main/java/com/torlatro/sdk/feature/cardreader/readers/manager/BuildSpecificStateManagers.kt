package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage

/** The state managers only some builds add (debugging aids); this build adds none. */
internal object BuildSpecificStateManagers {
    fun list(
        @Suppress("UNUSED_PARAMETER") eventsLoop: EventsLoop,
        @Suppress("UNUSED_PARAMETER") storage: Storage,
    ): List<ReaderStateManager> = emptyList()
}
