package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.Notification

/**
 * Makes the notifications that show a reader's software update: its progress, the reader's
 * reboot on the new software, and its success.
 */
internal interface NotificationFactory {
    fun create(type: Type): NotificationBuilder

    sealed class Type {
        /** [progress] is a percentage. */
        class ReaderUpdating(val progress: Int) : Type()

        object ReaderBooting : Type()

        object UpdateSuccess : Type()
    }
}

internal interface NotificationBuilder {
    fun build(): Notification
}
