package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage

/**
 * Wakes each reader as it connects, should it be asleep; a woken reader opens a new channel, so
 * it is given its channel key again.
 */
internal class DatecsKnockerUpper(
    private val encryptionKeys: EncryptionKeysStorage,
    @Suppress("UNUSED_PARAMETER") eventsLoop: EventsLoop,
) : ReaderStateManager {

    class WakeUp(val encryption: ChannelEncryption?) : ReaderCommand {
        override fun toString(): String = "WakeUp"
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        reader.command(WakeUp(encryptionKeys.encryption(tag)))
    }

    override fun forget(tag: String) = Unit
}
