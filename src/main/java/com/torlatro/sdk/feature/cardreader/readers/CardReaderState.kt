package com.torlatro.sdk.feature.cardreader.readers

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader

/**
 * A paired reader as the readers manager lists it under its [tag]: out of reach, asleep, or
 * connected with the [Reader] that takes its commands.
 */
sealed class CardReaderState {
    abstract val tag: String
    abstract val info: CardReaderInfo

    class Disconnected(override val tag: String, override val info: CardReaderInfo) : CardReaderState() {
        override fun toString(): String = "Disconnected"
    }

    class Sleeping(override val tag: String, override val info: CardReaderInfo) : CardReaderState() {
        override fun toString(): String = "Sleeping"
    }

    class Connected(override val tag: String, override val info: CardReaderInfo, val reader: Reader) : CardReaderState() {
        override fun toString(): String = "Connected"
    }
}
