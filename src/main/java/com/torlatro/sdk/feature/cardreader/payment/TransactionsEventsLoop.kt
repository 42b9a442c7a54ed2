package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.thread.EventsLoop

/** The loop every transaction and its state managers run on; started on first use. */
internal val transactionsEventsLoop: Lazy<EventsLoop> = lazy { EventsLoop.create("torlatro-transactions") }
