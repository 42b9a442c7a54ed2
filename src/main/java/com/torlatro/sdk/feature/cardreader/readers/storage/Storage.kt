package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.Context

/**
 * What the card reader feature keeps on the device: paired readers, their configurations, their
 * channel keys and software updates. One instance per process; [storage] is null until [create].
 */
internal interface Storage {
    val update: UpdateStorage
    val readers: ReadersStorage
    val configuration: ConfigurationStorage
    val encryptionKeys: EncryptionKeysStorage

    companion object {
        @Volatile
        var storage: Storage? = null
            private set

        /** The device id protects the stored keys; later calls return the first instance. */
        @Synchronized
        fun create(context: Context, deviceId: String): Storage =
            storage ?: StorageImpl(context.applicationContext, deviceId).also { storage = it }
    }
}
