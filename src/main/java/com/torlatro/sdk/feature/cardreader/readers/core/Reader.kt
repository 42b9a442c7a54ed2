package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.commons.state.State

/**
 * A connected card reader as its state managers see it: its state, and the commands that move it.
 */
interface Reader {
    val state: State<ReaderState>

    fun command(command: ReaderCommand)
}

/**
 * A reader's state. The engine's managers add their own states; these are the ones every reader
 * goes through.
 */
interface ReaderState {
    interface Configuring : ReaderState {
        val info: CardReaderInfo
    }

    interface Configured : ReaderState {
        val info: CardReaderInfo
    }

    interface Failed : ReaderState
}

/** What the reader's display is asked to show beside a message. */
enum class ReaderPrompt {
    AmountTooLow,
    AmountTooHigh,
    PresentCard,
    Processing,
}
