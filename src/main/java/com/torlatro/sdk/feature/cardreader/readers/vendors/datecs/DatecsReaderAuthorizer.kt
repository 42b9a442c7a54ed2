package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage

/**
 * Gives each reader, as it connects, the channel key it was paired with, so everything after goes
 * enciphered; a reader without a stored key talks in the clear.
 */
internal class DatecsReaderAuthorizer(
    private val encryptionKeys: EncryptionKeysStorage,
    @Suppress("UNUSED_PARAMETER") eventsLoop: EventsLoop,
) : ReaderStateManager {

    class Authorize(val encryption: ChannelEncryption) : ReaderCommand {
        override fun toString(): String = "Authorize"
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        encryptionKeys.encryption(tag)?.let { reader.command(Authorize(it)) }
    }

    override fun forget(tag: String) = Unit
}
